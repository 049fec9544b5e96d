/*
 * Checks the registry address built from mservice.registry.url for each discovery type, and the
 * Nacos credentials the build sets as system properties.
 */
package kd.bos.mservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MserviceConfigUtilTest {

    /**
     * The form is type@hosts?query; the password p=w keeps its own '=', so only the first '=' of a
     * pair separates key from value.
     */
    private static final String URL = "zookeeper@h1:2181,h2:2181?user=admin&password=p=w";

    @AfterEach
    void reset() {
        // The credential properties are written as a side effect of the build, so they are cleared
        // here with the rest.
        for (String key : new String[] {"mservice.registry.url", "mservice.rpc.type", "nacos.registry.username",
                "nacos.registry.password", "spring.cloud.nacos.username", "spring.cloud.nacos.password"}) {
            System.clearProperty(key);
        }
        MserviceAssemblyConfig.init();
    }

    @Test
    void buildsTheAddressOfEachRegistryType() {
        System.setProperty("mservice.registry.url", URL);
        // Each host becomes its own eureka URL with the credentials in front, and the URLs are
        // joined by commas; the zookeeper prefix of the URL does not prevent this.
        assertEquals("http://admin:p=w@h1:2181/eureka/,http://admin:p=w@h2:2181/eureka/",
                MserviceConfigUtil.getRegisterUrlByType("eureka"));
        assertEquals("h1:2181,h2:2181?user=admin&password=p=w", MserviceConfigUtil.getRegisterUrlByType("zookeeper"));
        // Nacos gets only the hosts; under the default rpc type its user and password go into the
        // nacos.registry.* properties.
        assertEquals("h1:2181,h2:2181", MserviceConfigUtil.getRegisterUrlByType("nacos"));
        assertEquals("admin", System.getProperty("nacos.registry.username"));
        assertEquals("p=w", System.getProperty("nacos.registry.password"));
        assertNull(System.getProperty("spring.cloud.nacos.username"));
    }

    @Test
    void nacosCredentialsFollowTheRpcType() {
        System.setProperty("mservice.registry.url", URL);
        System.setProperty("mservice.rpc.type", "spring");
        // init re-reads the rpc type so spring takes effect, and the credentials then go to
        // spring.cloud.nacos.* instead.
        MserviceAssemblyConfig.init();
        MserviceConfigUtil.getRegisterUrlByType("nacos");
        assertEquals("admin", System.getProperty("spring.cloud.nacos.username"));
        assertEquals("p=w", System.getProperty("spring.cloud.nacos.password"));
        assertNull(System.getProperty("nacos.registry.username"));
    }

    @Test
    void unsetUrlOrUnknownTypeGivesNull() {
        assertNull(MserviceConfigUtil.getRegisterUrlByType("eureka"));
        System.setProperty("mservice.registry.url", "eureka@h1");
        // A URL without a query builds an address without credentials.
        assertEquals("http://h1/eureka/", MserviceConfigUtil.getRegisterUrlByType("eureka"));
        assertNull(MserviceConfigUtil.getRegisterUrlByType("consul"));
    }
}
