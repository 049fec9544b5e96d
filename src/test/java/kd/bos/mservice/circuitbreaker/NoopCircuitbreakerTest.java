/*
 * Checks that the no-op breaker returns its task's value and passes exceptions on, wrapping only
 * checked ones.
 */
package kd.bos.mservice.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.mservice.circuitbreaker.noop.NoopCircuitbreaker;

class NoopCircuitbreakerTest {

    private final NoopCircuitbreaker breaker = new NoopCircuitbreaker();

    @Test
    void runsTheTaskAndWrapsOnlyCheckedExceptions() {
        // withName and begin return a breaker that call can be chained on; the task's value comes
        // back unchanged.
        assertEquals("value", breaker.withName("n").begin().call(() -> "value"));
        IOException checked = new IOException("io");
        // A checked IOException surfaces as a KDException whose cause is the same object, while an
        // unchecked one is rethrown as it is.
        assertSame(checked, assertThrows(KDException.class, () -> breaker.call(() -> {
            throw checked;
        })).getCause());
        IllegalStateException unchecked = new IllegalStateException("state");
        assertSame(unchecked, assertThrows(IllegalStateException.class, () -> breaker.call(() -> {
            throw unchecked;
        })));
    }
}
