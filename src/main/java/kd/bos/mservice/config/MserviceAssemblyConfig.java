/*
 * Decides at class load which booter, RPC and discovery types the microservice uses. Each value
 * comes first from its own system property and otherwise from an assembly config map. That map is
 * read from a system property holding properties text and, if that gives no keys, from a bundled
 * classpath resource. A failure reading either source ends the JVM. The getters return the static
 * fields, and init can be called again to re-resolve them.
 */
package kd.bos.mservice.config;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class MserviceAssemblyConfig {

	public static String MSERVICE_BOOTER_TYPE;

	public static String MSERVICE_RPC_TYPE;

	public static String MSERVICE_DISCOVERY_TYPE;

	static {
		// Runs init when the class loads, so the fields are filled before any getter is read.
		init();
	}

	public static void init() {
		Map<String, String> config = getConfig();
		MSERVICE_BOOTER_TYPE = System.getProperty("mservice.booter.type");
		// A null or empty system property falls back to the config map, and the field stays null
		// if that key is missing too.
		if (StringUtils.isEmpty(MSERVICE_BOOTER_TYPE)) {
			MSERVICE_BOOTER_TYPE = config.get("mservice.booter.type");
		}
		MSERVICE_RPC_TYPE = System.getProperty("mservice.rpc.type");
		if (StringUtils.isEmpty(MSERVICE_RPC_TYPE)) {
			MSERVICE_RPC_TYPE = config.get("mservice.rpc.type");
		}
		MSERVICE_DISCOVERY_TYPE = System.getProperty("mservice.discovery.type");
		if (StringUtils.isEmpty(MSERVICE_DISCOVERY_TYPE)) {
			MSERVICE_DISCOVERY_TYPE = config.get("mservice.discovery.type");
		}
	}

	private static Map<String, String> getConfig() {
		// The assembly type defaults to lightboot_dubbo_zookeeper and names both the system
		// property <type>.config and the resource <type>.config.
		String assemblyType = ConfigurationUtil.getString("mservice.assembly.type",
				"lightboot_dubbo_zookeeper");
		Map<String, String> configMap = getConfigFromMC(assemblyType);
		// An empty map counts as no config, so a system property that parses to no keys still
		// falls through to the bundled resource.
		if (configMap == null || configMap.size() == 0) {
			configMap = getConfigFromJar(assemblyType);
		}
		return configMap;
	}

	private static Map<String, String> getConfigFromJar(String combineType) {
		Map<String, String> map = new HashMap<>(3);
		try (InputStream in = MserviceAssemblyConfig.class
				.getResourceAsStream("/kd/bos/mservice/config/" + combineType + ".config");) {
			Properties prop = new Properties();
			prop.load(in);
			Iterator<String> it = prop.stringPropertyNames().iterator();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, prop.getProperty(key));
			}
		} catch (Exception e) {
			// A failure here is fatal: exit comes after a 30-second sleep, and an interrupt only
			// cuts the wait short.
			e.printStackTrace();
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			System.exit(-1);
		}
		return map;
	}

	private static Map<String, String> getConfigFromMC(String combineType) {
		Map<String, String> map = new HashMap<>(4);
		String value = System.getProperty(combineType + ".config");
		if (StringUtils.isEmpty(value)) {
			return map;
		}
		try (StringReader reader = new StringReader(value);) {
			Properties prop = new Properties();
			prop.load(reader);
			Iterator<String> it = prop.stringPropertyNames().iterator();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, prop.getProperty(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure is fatal here too, after a pause of 1000*1000*1000 ns, which is one
			// second.
			LockSupport.parkNanos(1000L * 1000 * 1000);
			System.exit(-1);
		}
		return map;
	}

	public static String getMserviceBooterType() {
		return MSERVICE_BOOTER_TYPE;
	}

	public static String getMserviceRpcType() {
		return MSERVICE_RPC_TYPE;
	}

	public static String getMserviceDiscoveryType() {
		return MSERVICE_DISCOVERY_TYPE;
	}
}
