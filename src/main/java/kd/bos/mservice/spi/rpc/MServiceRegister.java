package kd.bos.mservice.spi.rpc;

/**
 * Registers consumers and services with the RPC implementation that the host hands to
 * ServiceRegister.setImpl.
 */
public interface MServiceRegister {

	boolean supportHttp();

	/**
	 * config is a registration config: key=value pairs joined by '&'.
	 */
	void registerConsumer(String intf, String config);

	void registerService(String intf, String config);
}
