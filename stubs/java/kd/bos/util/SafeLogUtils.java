package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's safe logging: logs the message under the given class.
 */
public class SafeLogUtils {

    public static void info(Class<?> clazz, String message) {
        LogFactory.getLog(clazz).info("{}", message);
    }
}
