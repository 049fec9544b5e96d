/*
 * Static facade that hands consumer and service registrations to a pluggable MServiceRegister kept
 * in a shared static field. Both register methods dereference impl, so setImpl must run first,
 * unless service registration is switched off by the system property. When the config's transport
 * protocol is "http" and the implementation reports no HTTP support, registration is skipped with
 * a warning. registerService also records the service in KRegistryInstanceCatalog before
 * delegating.
 */
package kd.bos.service.register;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.codec.TypeDefines;
import kd.bos.mservice.discovery.KRegistryInstanceCatalog;
import kd.bos.mservice.spi.rpc.MServiceRegister;

public final class ServiceRegister {

	private static MServiceRegister impl;
	private static Log log = LogFactory.getLog(ServiceRegister.class);
	
	public static void setImpl(MServiceRegister r) {
		// A null argument is ignored, so the previously set implementation stays in place.
		if (r == null) {
			return;
		}
		impl = r;
	}

	public static void registerConsumer(String intf, String config) {
		String transProtocolType = TypeDefines.TransProtocolTypes.getTransProtocolType(config);
		// supportHttp is only consulted when the protocol resolves to "http"; every other protocol
		// is always forwarded.
		if("http".equals(transProtocolType) && !impl.supportHttp()){
			log.warn(String.format("not register consumer for %s:%s, %s not support Http TransProtocolTypes ",intf, config, impl.getClass().getName()));
			return;
		}
		impl.registerConsumer(intf, config);
	}

	public static void registerService(String intf, String config) {
		// 可通过系统属性 mservice.registry.register=false 关闭服务注册
		if ("false".equals(System.getProperty("mservice.registry.register", "true"))) {
			return;
		}
		
		String transProtocolType = TypeDefines.TransProtocolTypes.getTransProtocolType(config);
		if("http".equals(transProtocolType) && !impl.supportHttp()){
			log.warn(String.format("not register service for %s:%s, %s not support Http TransProtocolTypes ",intf, config, impl.getClass().getName()));
			return;
		}
		
		// The catalog entry is written before the implementation is called, so it exists even if
		// impl.registerService then throws.
		KRegistryInstanceCatalog.registerService(intf, config, transProtocolType);
		impl.registerService(intf, config);
	}

}
