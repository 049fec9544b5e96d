/*
 * Hands out circuit breakers picked by the circuitbreaker.type system property, which defaults to
 * armor, but only when the gov.breaker.enable system property is true. The no-argument get can
 * return null. The content overloads instead fall back to one shared no-op breaker whenever lookup
 * gives null or any step throws, so callers can always chain withName and begin on the result.
 */
package kd.bos.mservice.circuitbreaker;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.circuitbreaker.noop.NoopCircuitbreaker;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {
    public static final String CIRCUITBREAKERTYPE = "circuitbreaker.type";

    /**
     * One instance is shared by every fallback caller, so it has to stay free of per-call state.
     */
    private static NoopCircuitbreaker noop = new NoopCircuitbreaker();
    private static ExtensionFactory<Circuitbreaker> factory = ExtensionFactory.getExtensionFacotry(Circuitbreaker.class);

    public static Circuitbreaker get() {
        if (!Boolean.getBoolean("gov.breaker.enable")) {
            return null;
        }
        String type = getType();
        if (type == null || type.equals("")) {
            return null;
        }
        return factory.getExtension(type, false);
    }

    public static Circuitbreaker get(String content) {
        try {
            Circuitbreaker c = get();
            if (c == null) {
                return noop;
            }
            c.setContent(content);
            return c;
        } catch (Exception e) {
            return noop;
        }
    }

    public static Circuitbreaker get(String content, String appId) {
        try {
            Circuitbreaker c = get();
            if (c == null) {
                return noop;
            }
            c.setContent(content, appId);
            return c;
        } catch (Exception e) {
            return noop;
        }
    }

    private static String getType() {
        return System.getProperty(CIRCUITBREAKERTYPE, "armor");
    }
}
