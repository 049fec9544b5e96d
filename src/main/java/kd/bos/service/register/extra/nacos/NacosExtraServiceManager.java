/*
 * Lazily creates and caches one Nacos NamingService and one NamingMaintainService per manager,
 * using double-checked creation under a lock on the class object. The Properties argument matters
 * only for the first successful creation; later calls return the cached client whatever properties
 * they pass. nacosServiceShutDown shuts the naming client down and clears both fields, so the next
 * getter call builds new clients.
 */
package kd.bos.service.register.extra.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingMaintainService;
import com.alibaba.nacos.api.naming.NamingService;

import java.util.Objects;
import java.util.Properties;

public class NacosExtraServiceManager {

    private NamingService namingService;

    private NamingMaintainService namingMaintainService;


    public NamingService getNamingService(Properties properties){
        if(Objects.isNull(namingService)){
            buildNamingService(properties);
        }
        return namingService;
    }

    private NamingService buildNamingService(Properties properties){
        if(Objects.isNull(namingService)){
            // The lock is the class object, so creation is serialized across all manager
            // instances, not just this one.
            synchronized (NacosExtraServiceManager.class){
                if(Objects.isNull(namingService)){
                    namingService = createNewNamingService(properties);
                }
            }
        }
        return namingService;
    }

    private NamingService  createNewNamingService(Properties properties){
        try {
            return NacosFactory.createNamingService(properties);
        } catch (Exception e) {
            // Creation failures, including the checked NacosException, reach callers as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public NamingMaintainService getNamingMaintainService(Properties properties){
        if(Objects.isNull(namingMaintainService)){
            buildNamingMaintainService(properties);
        }
        return namingMaintainService;
    }

    private NamingMaintainService buildNamingMaintainService(Properties properties){
        if(Objects.isNull(namingMaintainService)){
            synchronized (NacosExtraServiceManager.class){
                if(Objects.isNull(namingMaintainService)){
                    namingMaintainService = createNamingMaintainService(properties);
                }
            }
        }
        return namingMaintainService;
    }

    private NamingMaintainService createNamingMaintainService(Properties properties){
        try {
            // Same wrapping as the naming client: a NacosException becomes a RuntimeException.
            return NacosFactory.createMaintainService(properties);
        } catch (NacosException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Precondition: getNamingService must already have built a client, since namingService is
     * dereferenced here; the maintain client is only dropped, with no shutdown call of its own.
     */
    public  void nacosServiceShutDown() throws NacosException {
        namingService.shutDown();
        namingService = null;
        namingMaintainService = null;
    }


}
