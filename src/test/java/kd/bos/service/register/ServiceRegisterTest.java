/*
 * Checks that ServiceRegister hands registrations on to the implementation that was set. It drops
 * configs that carry transProtocol=http when the implementation does not serve http. The property
 * mservice.registry.register=false stops service registrations but lets consumers through. A
 * recording implementation keeps each call it receives in order, so each test can compare the
 * whole sequence at once.
 */
package kd.bos.service.register;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.spi.rpc.MServiceRegister;

class ServiceRegisterTest {

    /** Stands for the RPC implementation that the host hands in. */
    private static final class RecordingRegister implements MServiceRegister {
        /**
         * Calls are kept in the order they arrive, so comparing against Arrays.asList checks the
         * order as well as the content.
         */
        final List<String> calls = new ArrayList<>();
        final boolean http;

        RecordingRegister(boolean http) {
            this.http = http;
        }

        @Override
        public boolean supportHttp() {
            return http;
        }

        @Override
        public void registerConsumer(String intf, String config) {
            calls.add("consumer " + intf);
        }

        @Override
        public void registerService(String intf, String config) {
            calls.add("service " + intf);
        }
    }

    @AfterEach
    void reset() {
        // The switch is a JVM-wide property; clearing it keeps the first test from running with
        // registration turned off.
        System.clearProperty("mservice.registry.register");
    }

    @Test
    void httpConfigsReachOnlyAnImplThatServesHttp() {
        RecordingRegister rpcOnly = new RecordingRegister(false);
        ServiceRegister.setImpl(rpcOnly);
        ServiceRegister.registerService("A", "timeout=3000");
        ServiceRegister.registerConsumer("B", null);
        // Both http configs go to rpcOnly, whose supportHttp is false, so neither appears in its
        // calls.
        ServiceRegister.registerService("C", "timeout=3000&transProtocol=http");
        ServiceRegister.registerConsumer("D", "transProtocol=http");
        assertEquals(Arrays.asList("service A", "consumer B"), rpcOnly.calls);

        RecordingRegister withHttp = new RecordingRegister(true);
        ServiceRegister.setImpl(withHttp);
        // The calls that follow still reach withHttp, so setting null is expected to keep the
        // current implementation in place.
        ServiceRegister.setImpl(null);
        ServiceRegister.registerService("C", "transProtocol=http");
        ServiceRegister.registerConsumer("D", "transProtocol=http");
        assertEquals(Arrays.asList("service C", "consumer D"), withHttp.calls);
    }

    @Test
    void registrationSwitchStopsOnlyServices() {
        RecordingRegister impl = new RecordingRegister(false);
        ServiceRegister.setImpl(impl);
        // With the switch set to false, only the consumer registration is expected to go through.
        System.setProperty("mservice.registry.register", "false");
        ServiceRegister.registerService("A", null);
        ServiceRegister.registerConsumer("B", null);
        assertEquals(Arrays.asList("consumer B"), impl.calls);
    }
}
