package kd.bos.util;

import java.util.function.BiConsumer;

/**
 * Stand-in for the platform's configuration: here the configuration is the system properties.
 * The platform's configuration centre pushes changed values to observers; system properties push
 * nothing, so an observer here is never called.
 */
public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
    }
}
