package kd.bos.mservice.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local catalog of the services this instance registers, with the config and transport each
 * was registered with.
 */
public class KRegistryInstanceCatalog {

	private static final Map<String, String[]> services = new ConcurrentHashMap<>();

	public static void registerService(String intf, String config, String transProtocolType) {
		// A second registration of the same interface replaces the first; the array holds [0] the
		// config and [1] the transport.
		services.put(intf, new String[] {config, transProtocolType});
	}
}
