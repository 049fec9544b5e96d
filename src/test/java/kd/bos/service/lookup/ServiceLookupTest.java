/*
 * Checks the static ServiceLookup facade against an in-memory implementation: found results pass
 * straight through, a missing result or empty host fails with RuntimeException, and a missing
 * implementation or a start in progress fails with Error. It also checks how app ids resolve from
 * system properties. The implementation, the starting flag and the properties are static state
 * shared by every test, so reset puts all of them back after each test and the order of the tests
 * does not matter.
 */
package kd.bos.service.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.spi.rpc.MServiceLookup;

class ServiceLookupTest {

    /** Stands for the RPC implementation that the host hands in: knows CharSequence for app "fi" and host "h1". */
    private static final MServiceLookup IMPL = new MServiceLookup() {
        @Override
        public <T> T lookup(Class<T> clazz, String appId) {
            // Gives null for every app id other than "fi", so a lookup for any other app reaches
            // the facade's not-found failure.
            return "fi".equals(appId) ? clazz.cast("rpc " + appId) : null;
        }

        @Override
        public <T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType) {
            // Never gives null and echoes the codec type, so the test can check that the codec
            // reaches the implementation unchanged.
            return clazz.cast("http " + appId + " " + dataCodecType);
        }

        @Override
        public <T> T lookupEndpoint(Class<T> clazz, String ip) {
            // Gives null for any host but "h1", which is why "h2" fails in the first test.
            return "h1".equals(ip) ? clazz.cast("endpoint " + ip) : null;
        }
    };

    @AfterEach
    void reset() {
        // Both calls clear static state in ServiceLookup; without them the next test would see the
        // implementation or the starting flag left behind by this one.
        ServiceLookup.setImpl(null);
        ServiceLookup.endStartRpcService();
        // These are the properties read when app ids are resolved; a value left set would change
        // the resolutions expected in later tests.
        for (String key : new String[] {"registedAppIds", "appCloud.gl", "customAppIds.lookup", "customAppIds"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void lookupsReturnWhatTheImplFinds() {
        ServiceLookup.setImpl(IMPL);
        assertEquals("rpc fi", ServiceLookup.lookup(CharSequence.class, "fi"));
        assertEquals("http fi json", ServiceLookup.lookupHttp(CharSequence.class, "fi", "json"));
        assertEquals("endpoint h1", ServiceLookup.lookupEndpoint(CharSequence.class, "h1"));
        assertThrows(RuntimeException.class, () -> ServiceLookup.lookup(CharSequence.class));
        assertThrows(RuntimeException.class, () -> ServiceLookup.lookupEndpoint(CharSequence.class, "h2"));
        // An empty host is rejected with its own message, although the implementation is present.
        assertEquals("lookupEndpoint host can not be empty",
                assertThrows(RuntimeException.class, () -> ServiceLookup.lookupEndpoint(CharSequence.class, "")).getMessage());
    }

    @Test
    void withoutImplLookupsFailWithError() {
        assertEquals("ServiceLookup not implemented .",
                assertThrows(Error.class, () -> ServiceLookup.lookup(CharSequence.class, "fi")).getMessage());
        // With no implementation, even an empty host gives "not implemented", so the check for a
        // missing implementation runs before the check for an empty host.
        assertEquals("lookupEndpoint not implemented .",
                assertThrows(Error.class, () -> ServiceLookup.lookupEndpoint(CharSequence.class, "")).getMessage());
        // While a start is in progress, the Error names the start time instead of the plain
        // not-implemented message; only the prefix is compared.
        ServiceLookup.beginStartRpcService(0L);
        assertTrue(assertThrows(Error.class, () -> ServiceLookup.lookupHttp(CharSequence.class, "fi", "json"))
                .getMessage().startsWith("RpcService service is starting , start at: 19"));
    }

    @Test
    void appIdsResolveToTheDeployedOne() {
        System.setProperty("registedAppIds", "b,cloud--fin");
        System.setProperty("appCloud.gl", "fin");
        ServiceLookup.addSystemAppId("sys");
        // "a.b.c" is expected to resolve to "b", the one registered id among its dot-separated
        // parts.
        assertEquals("b", ServiceLookup.getServiceAppId("a.b.c"));
        // The cloud of "gl" is "fin", and "cloud--fin" is registered, so "gl" resolves to that
        // entry.
        assertEquals("cloud--fin", ServiceLookup.getServiceAppId("gl"));
        assertEquals("sys", ServiceLookup.getServiceAppId("sys"));
        assertTrue(ServiceLookup.getSystemAppIds().contains("sys"));
        // An id that matches no registered or system id comes back unchanged.
        assertEquals("x", ServiceLookup.getServiceAppId("x"));
        assertTrue(ServiceLookup.hasDeployedAppId("gl"));
        // "sys" resolves to itself but does not count as deployed; "gl" does count, through its
        // cloud entry.
        assertFalse(ServiceLookup.hasDeployedAppId("sys"));

        System.setProperty("registedAppIds", "b,custom");
        // Once "custom" is registered, an id that matched nothing before resolves to "custom".
        assertEquals("custom", ServiceLookup.getServiceAppId("x"));
        System.setProperty("registedAppIds", "b");
        System.setProperty("customAppIds.lookup", "true");
        System.setProperty("customAppIds", "cust1");
        // With custom lookup switched on and "cust1" listed, "cust1" resolves to itself, yet it is
        // still not reported as deployed.
        assertEquals("cust1", ServiceLookup.getServiceAppId("cust1"));
        assertFalse(ServiceLookup.hasDeployedAppId("cust1"));
    }
}
