/*
 * Adapts NacosExtraProperties to the ServiceRegistration contract: the service id comes from the
 * app name, host and port from the configured IP and port, and metadata from the properties.
 * Instance id and scheme fall back to the interface defaults. setPort writes through to the held
 * properties object, so later getPort and getUri calls see the new port.
 */
package kd.bos.service.register.extra.nacos;

import java.net.URI;
import java.util.Map;

import kd.bos.service.register.extra.ServiceRegistration;

public class NacosServiceRegistration implements ServiceRegistration {

    private final NacosExtraProperties nacosExtraProperties;

    public NacosServiceRegistration(NacosExtraProperties nacosExtraProperties) {
        this.nacosExtraProperties = nacosExtraProperties;
    }

    public  NacosExtraProperties getNacosMultiProperties(){
        return nacosExtraProperties;
    }

    @Override
    public String getInstanceId() {
        return ServiceRegistration.super.getInstanceId();
    }

    @Override
    public String getServiceId() {
        return nacosExtraProperties.getAppName();
    }

    @Override
    public String getHost() {
        return nacosExtraProperties.getIp();
    }

    @Override
    public int getPort() {
        return nacosExtraProperties.getPort();
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public URI getUri() {
        String scheme = this.isSecure() ? "https" : "http";
        String uri = String.format("%s://%s:%s", scheme, this.getHost(), this.getPort());
        return URI.create(uri);
    }

    @Override
    public Map<String, String> getMetadata() {
        return nacosExtraProperties.getMetadata();
    }

    @Override
    public String getScheme() {
        return ServiceRegistration.super.getScheme();
    }

    public void setPort(int port) {
        nacosExtraProperties.setPort(port);
    }
}
