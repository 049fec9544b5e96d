package kd.bos.service.register.extra.nacos;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the extra Nacos registration, read from system properties under
 * "mservice.extra.registry.nacos.": serverAddr and namespace (the Nacos server), ip (default: this
 * host's address), port, group, clusterName, weight, instanceEnabled, ephemeral, and metadata.<key>
 * entries. The app name is set by the registration.
 */
public class NacosExtraProperties {

    public static final String PREFIX = "mservice.extra.registry.nacos.";

    private static final String METADATA_PREFIX = PREFIX + "metadata.";

    private String appName;

    /**
     * The port is read once, when the object is made, and -1 marks it unset; every other setting
     * is read from system properties on each call.
     */
    private int port = Integer.getInteger(PREFIX + "port", -1);

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        String ip = System.getProperty(PREFIX + "ip");
        if (ip != null) {
            return ip;
        }
        // With no ip property, the local host's address is used; a host that cannot be resolved
        // fails, naming the property to set.
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("set " + PREFIX + "ip", e);
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Map<String, String> getMetadata() {
        Map<String, String> metadata = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(METADATA_PREFIX)) {
                // "mservice.extra.registry.nacos.metadata.zone=a" becomes the entry zone=a.
                metadata.put(key.substring(METADATA_PREFIX.length()), System.getProperty(key));
            }
        }
        return metadata;
    }

    public float getWeight() {
        // A weight that is not a number throws NumberFormatException on every call.
        return Float.parseFloat(System.getProperty(PREFIX + "weight", "1"));
    }

    public String getClusterName() {
        return System.getProperty(PREFIX + "clusterName", "DEFAULT");
    }

    public boolean isInstanceEnabled() {
        // An unset property reads as true, but any set value other than "true" in any case reads
        // as false.
        return Boolean.parseBoolean(System.getProperty(PREFIX + "instanceEnabled", "true"));
    }

    public boolean isEphemeral() {
        return Boolean.parseBoolean(System.getProperty(PREFIX + "ephemeral", "true"));
    }

    public String getGroup() {
        return System.getProperty(PREFIX + "group", "DEFAULT_GROUP");
    }

    /**
     * The client settings for NacosFactory: the server address, and the namespace when one is set.
     */
    public Properties getNacosProperties() {
        Properties properties = new Properties();
        // An unset serverAddr is passed on as the empty string, not left out.
        properties.setProperty("serverAddr", System.getProperty(PREFIX + "serverAddr", ""));
        String namespace = System.getProperty(PREFIX + "namespace");
        if (namespace != null) {
            properties.setProperty("namespace", namespace);
        }
        return properties;
    }
}
