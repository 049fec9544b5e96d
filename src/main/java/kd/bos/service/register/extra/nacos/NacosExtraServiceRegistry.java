/*
 * Carries out extra-registry operations against Nacos by casting each ServiceRegistration to
 * NacosServiceRegistration and reading group, cluster, weight and client properties from its
 * NacosExtraProperties. All registry instances share one static manager, so they use the same
 * cached clients, built from whichever properties arrive first. Registration failures are
 * rethrown, whereas deregistration and shutdown failures are only logged. setStatus writes through
 * the maintain client, getStatus reads through the naming client.
 */
package kd.bos.service.register.extra.nacos;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.register.extra.ExtraRegisterStartService;
import kd.bos.service.register.extra.ExtraServiceRegistry;
import kd.bos.service.register.extra.ServiceRegistration;
import kd.bos.util.StringUtils;

public class NacosExtraServiceRegistry implements ExtraServiceRegistry<ServiceRegistration> {

    /**
     * The logger is created under ExtraRegisterStartService's name, so these messages appear in
     * that class's category.
     */
    private static final Log log = LogFactory.getLog(ExtraRegisterStartService.class);

    private static final String STATUS_UP = "UP";

    private static final String STATUS_DOWN = "DOWN";

    private static final String LOG_MESSAGE_INFO = "nacos registry, {} {} {}:{} register finished";

    private static final String LOG_MESSAGE_ERROR = "nacos registry, {} register failed...{},";

    /**
     * Static and shared: calling close on any registry shuts the clients down for every instance.
     */
    private static NacosExtraServiceManager nacosServiceManager = new NacosExtraServiceManager();


    @Override
    public void register(ServiceRegistration registration) {
        // A registration of any other type fails here with a ClassCastException.
        NacosServiceRegistration multiRegistration = (NacosServiceRegistration)registration;
        NamingService namingService = namingService(multiRegistration);
        String serviceId = registration.getServiceId();
        String group = multiRegistration.getNacosMultiProperties().getGroup();
        Instance instance = getNacosInstanceFromRegistration(multiRegistration);
        try {
            namingService.registerInstance(serviceId, group, instance);
            log.info(LOG_MESSAGE_INFO,group, serviceId,
                    instance.getIp(), instance.getPort());
        }
        catch (Exception e) {
            log.error(LOG_MESSAGE_ERROR, serviceId, registration.toString(), e);
            // After logging, the failure is rethrown as a KDException with the bOS error code, so
            // callers learn that registration did not happen.
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    private NamingService namingService(ServiceRegistration registration){
        NacosServiceRegistration multiRegistration = (NacosServiceRegistration)registration;
        return nacosServiceManager.getNamingService(multiRegistration.getNacosMultiProperties().getNacosProperties());
    }

    /**
     * Builds the Nacos instance from the registration and its properties; the metadata is copied
     * into a new map so the extra key below is not written into the registration's own map.
     */
    private Instance getNacosInstanceFromRegistration(NacosServiceRegistration registration) {
        NacosExtraProperties nacosExtraProperties = registration.getNacosMultiProperties();
        Instance instance = new Instance();
        instance.setInstanceId(registration.getInstanceId());
        instance.setServiceName(registration.getServiceId());
        instance.setIp(registration.getHost());
        instance.setPort(registration.getPort());
        instance.setWeight(nacosExtraProperties.getWeight());
        instance.setClusterName(nacosExtraProperties.getClusterName());
        instance.setEnabled(nacosExtraProperties.isInstanceEnabled());
        instance.setMetadata(new HashMap<>(registration.getMetadata()));
        instance.setEphemeral(nacosExtraProperties.isEphemeral());
        // Adds the running server's instance id under "serverInstanceId", replacing any same-named
        // entry from the configured metadata.
        instance.addMetadata("serverInstanceId", kd.bos.instance.Instance.getInstanceId());
        return instance;
    }

    @Override
    public void deregister(ServiceRegistration registration) {

        log.info("De-registering from Nacos Server now...");

        // An empty service id returns before any Nacos client is built or contacted.
        if (StringUtils.isEmpty(registration.getServiceId())) {
            log.warn("No dom to de-register for nacos client...");
            return;
        }
        NacosServiceRegistration multiRegistration = (NacosServiceRegistration)registration;
        NamingService namingService = namingService(registration);
        String serviceId = registration.getServiceId();
        String group = multiRegistration.getNacosMultiProperties().getGroup();
        try {
            // The instance is identified by host, port and cluster name rather than by instance
            // id.
            namingService.deregisterInstance(serviceId, group, registration.getHost(),
                    registration.getPort(), multiRegistration.getNacosMultiProperties().getClusterName());
        }
        catch (Exception e) {
            // Failures are only logged, so "De-registration finished." is still logged afterwards.
            log.error("ERR_NACOS_DEREGISTER, de-register failed...{},", registration.toString(),
                    e);
        }

        log.info("De-registration finished.");
    }

    @Override
    public void close() {
        try {
            nacosServiceManager.nacosServiceShutDown();
        } catch (NacosException e) {
            // Shutdown failures are logged and swallowed; close never throws.
            log.error("Nacos namingService shutDown failed", e);
        }
    }

    @Override
    public void setStatus(ServiceRegistration registration, String status) {


        // Matching ignores case, so "up" or "Down" are accepted while something like "OUT" is
        // logged and ignored.
        if (!STATUS_UP.equalsIgnoreCase(status) && !STATUS_DOWN.equalsIgnoreCase(status)) {
            log.warn("can't support status {},please choose UP or DOWN", status);
            return;
        }
        NacosServiceRegistration multiRegistration = (NacosServiceRegistration) registration;
        String serviceId = multiRegistration.getServiceId();
        // The full instance is rebuilt, so the update also resends current weight, cluster and
        // metadata, with only the enabled flag set from the status.
        Instance instance = getNacosInstanceFromRegistration(multiRegistration);

        if (STATUS_DOWN.equalsIgnoreCase(status)) {
            instance.setEnabled(false);
        }
        else {
            instance.setEnabled(true);
        }
        try {
            Properties nacosProperties = multiRegistration.getNacosMultiProperties().getNacosProperties();
            nacosServiceManager.getNamingMaintainService(nacosProperties).updateInstance(serviceId,multiRegistration.getNacosMultiProperties().getGroup(), instance);
        }
        catch (Exception e) {
            // Unlike deregistration, a failed status update reaches the caller as a
            // RuntimeException.
            throw new RuntimeException("update nacos instance status fail", e);// NOSONAR
        }
    }

    @Override
    public Object getStatus(ServiceRegistration registration) {
        NacosServiceRegistration multiRegistration = (NacosServiceRegistration)registration;
        String serviceName = multiRegistration.getServiceId();

        try {
            List<Instance> instances = namingService(multiRegistration).getAllInstances(serviceName,
                    multiRegistration.getNacosMultiProperties().getGroup());
            // The first instance whose IP matches ignoring case and whose port is equal decides
            // the result: enabled gives "UP", disabled gives "DOWN".
            for (Instance instance : instances) {
                if (instance.getIp().equalsIgnoreCase(multiRegistration.getNacosMultiProperties().getIp())
                        && instance.getPort() == multiRegistration.getNacosMultiProperties().getPort()) {
                    return instance.isEnabled() ? STATUS_UP : STATUS_DOWN;
                }
            }
        }
        catch (Exception e) {
            log.error("get all instance of {} error,", serviceName, e);
        }
        // null means either no matching instance was found or the lookup failed.
        return null;
    }
}
