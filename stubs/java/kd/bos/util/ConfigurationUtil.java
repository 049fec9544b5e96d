package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for the platform's configuration: here the configuration is the system properties.
 * Listeners are kept per key; the platform's configuration centre, which pushes changes to them,
 * is not part of this stand-in.
 */
public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> listeners = new ConcurrentHashMap<>();

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
