package kd.bos.mservice.common.codec;

import kd.bos.mservice.config.MserviceAssemblyConfig;

/**
 * Type names carried in registration configs.
 */
public class TypeDefines {

	/**
	 * The transport a registration config names. A config is a list of key=value pairs joined by
	 * '&'; its "transProtocol" key names the transport, and a config without it uses the RPC
	 * type of the assembly (MserviceAssemblyConfig).
	 */
	public static class TransProtocolTypes {

		public static final String HTTP = "http";

		public static final String CONFIG_KEY = "transProtocol";

		public static String getTransProtocolType(String config) {
			if (config != null) {
				for (String pair : config.split("&")) {
					int eq = pair.indexOf('=');
					// eq > 0 skips pairs with no '=' or an empty key; the first matching trimmed
					// key wins, so "a=1& transProtocol = http" gives "http".
					if (eq > 0 && CONFIG_KEY.equals(pair.substring(0, eq).trim())) {
						return pair.substring(eq + 1).trim();
					}
				}
			}
			return MserviceAssemblyConfig.getMserviceRpcType();
		}
	}
}
