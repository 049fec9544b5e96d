/*
 * Checks which breaker the factory hands out for the gov.breaker.enable switch and the breaker
 * type property.
 */
package kd.bos.mservice.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.armor.ArmorCircuitbreaker;
import kd.bos.mservice.circuitbreaker.noop.NoopCircuitbreaker;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

class CircuitbreakerFactoryTest {

    @AfterEach
    void reset() {
        // Both properties are cleared after each test so a setting cannot leak into the next one.
        System.clearProperty("gov.breaker.enable");
        System.clearProperty(CircuitbreakerFactory.CIRCUITBREAKERTYPE);
    }

    @Test
    void disabledGivesTheNoopBreaker() {
        // With the switch off the no-argument get returns null, while the named get still returns
        // a no-op breaker.
        assertNull(CircuitbreakerFactory.get());
        assertInstanceOf(NoopCircuitbreaker.class, CircuitbreakerFactory.get("WebRequest", "bos"));
    }

    @Test
    void enabledGivesANewArmorBreakerEachCall() {
        System.setProperty("gov.breaker.enable", "true");
        // Both breakers are closed by try-with-resources when the block ends.
        try (Circuitbreaker first = CircuitbreakerFactory.get("WebRequest", "bos");
                Circuitbreaker second = CircuitbreakerFactory.get("RpcService")) {
            assertInstanceOf(ArmorCircuitbreaker.class, first);
            assertNotSame(first, second);
        }
    }

    @Test
    void unknownTypeGivesTheNoopBreaker() {
        System.setProperty("gov.breaker.enable", "true");
        // An unrecognised type behaves like the switch being off.
        System.setProperty(CircuitbreakerFactory.CIRCUITBREAKERTYPE, "unknown");
        assertNull(CircuitbreakerFactory.get());
        assertInstanceOf(NoopCircuitbreaker.class, CircuitbreakerFactory.get("WebRequest", "bos"));
    }
}
