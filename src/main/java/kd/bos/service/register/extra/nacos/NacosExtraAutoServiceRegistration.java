/*
 * Plugs Nacos into the abstract auto-registration flow by supplying a registry and a registration
 * built from fresh properties that carry the application name.
 */
package kd.bos.service.register.extra.nacos;

import kd.bos.service.register.extra.AbstractExtraAutoServiceRegistration;
import kd.bos.service.register.extra.ExtraServiceRegistry;
import kd.bos.service.register.extra.ServiceRegistration;

public class NacosExtraAutoServiceRegistration extends AbstractExtraAutoServiceRegistration<ServiceRegistration> {

    @Override
    protected ExtraServiceRegistry<ServiceRegistration> getMultiServiceRegistry() {
        // Each call returns a new registry object, but every registry shares one static client
        // manager.
        return new NacosExtraServiceRegistry();
    }

    @Override
    protected ServiceRegistration getMultiRegistration(String appName) {
        NacosExtraProperties nacosExtraProperties = new NacosExtraProperties();
        nacosExtraProperties.setAppName(appName);
        return new NacosServiceRegistration(nacosExtraProperties);
    }

    @Override
    protected boolean isEnabled() {
        // Boolean.getBoolean yields false when the property is absent, so Nacos registration is
        // off unless it is set to "true".
        return Boolean.getBoolean("mservice.extra.registry.nacos.enable");
    }
}
