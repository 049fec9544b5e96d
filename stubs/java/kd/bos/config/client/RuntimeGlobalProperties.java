package kd.bos.config.client;

/**
 * Stand-in for the cluster-wide global settings: read from the environment variables.
 */
public class RuntimeGlobalProperties {

    public static String get(String key) {
        return System.getenv(key);
    }
}
