/*
 * Turns the mservice.registry.url setting into the address form one discovery client takes. The
 * setting is read as type@hosts?params: the text between @ and ? is the host list, and user and
 * password in the query become credentials. Eureka gets one http URL per host. Nacos gets the raw
 * hosts, with the credentials put into system properties chosen by the RPC type from
 * MserviceAssemblyConfig. Zookeeper gets the hosts with the credentials appended as a query.
 */
package kd.bos.mservice.config;

import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class MserviceConfigUtil {
	
	/**
	 * 根据注册中心类型获取注册地址
	 * @param discovery 注册中心类型
	 * @return 注册地址，未配置或类型不支持时为null
	 */
	public static String getRegisterUrlByType(String discovery) {
		String registerUrl = ConfigurationUtil.getString("mservice.registry.url");
		if (StringUtils.isEmpty(registerUrl)) {
			return null;
		}
		
		String[] urlAndParams = registerUrl.split("\\?");
		String typeUrl = urlAndParams[0];
		String[] typeAndHosts = typeUrl.split("@");
		// Only the segment after the first @ is used, e.g.
		// zookeeper@h1:2181,h2:2181?user=u&password=p gives h1:2181,h2:2181.
		String url = typeAndHosts[1];
		
		int propIndex = registerUrl.indexOf('?');
		String userName = null, password = null;
		// Without a query part, both credentials stay null and no credentials are added for any
		// type.
		if (propIndex > 0) {
			Properties prop = parseUrl(urlAndParams[1]);
			userName = prop.getProperty("user");
			password = prop.getProperty("password");
		}
		StringBuilder sb = new StringBuilder();
		if ("eureka".equals(discovery)) {
			String[] urls = url.split(",");
			for (String host : urls) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("http://");
				if (userName != null && password != null) {
					buffer.append(userName).append(":").append(password).append("@");
				}
				buffer.append(host).append("/eureka/");
				sb.append(buffer);
			}
			return sb.toString();
		} else if ("nacos".equals(discovery)) {
			if (userName != null && password != null) {
				// The dubbo RPC type gets the nacos.registry.* properties and any other type gets
				// spring.cloud.nacos.*. Both are set only when user and password are present.
				if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
					System.setProperty("nacos.registry.username", userName);
					System.setProperty("nacos.registry.password", password);
				} else {
					System.setProperty("spring.cloud.nacos.username", userName);
					System.setProperty("spring.cloud.nacos.password", password);
				}
			}
			return url;
		} else if ("zookeeper".equals(discovery)) {
			url = url.replaceFirst("http://", "");
			if (userName !=  null && password != null) {
				sb.append(url).append("?")
				.append("user=").append(userName).append("&")
				.append("password=").append(password);
				url = sb.toString();
			}
			return url;
		}
		// Any other discovery type, including null, yields null.
		return null;
	}
	
    private static Properties parseUrl(String urlParams) {
        Properties prop = new Properties();

        try {
            String[] params;
            if (urlParams.contains("&")) {
                params = urlParams.split("&");
            } else {
            	params = new String[] {urlParams};
            }
            for (String p : params) {
                // password is matched by prefix, and everything after it plus one character is
                // kept, so = inside the value survives, e.g. password=a=b gives a=b.
                if (p.startsWith("password")) {
                	String password = p.substring("password".length() + 1);
                	prop.put("password", password);
                } else if (p.contains("=")) {
                    // Other tokens keep only the first two = parts, e.g. k=a=b gives k to a, and
                    // k= gives k to an empty string.
                    String[] param = p.split("=");
                    if (param.length == 1) {
                    	prop.put(param[0], "");
                    } else {
                    	prop.put(param[0], param[1]);
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing error, e.g. a bare password token whose substring runs past its end, is
            // rethrown as a KDException with configParseException.
            throw new KDException(e, BosErrorCode.configParseException, e.getMessage());
        }
        return prop;
    }
}
