package kd.bos.mservice.spi.rpc;

/**
 * Finds service proxies in the RPC implementation that the host hands to ServiceLookup.setImpl.
 */
public interface MServiceLookup {

	<T> T lookup(Class<T> clazz, String appId);

	<T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType);

	<T> T lookupEndpoint(Class<T> clazz, String ip);
}
