package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's per-thread values.
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
