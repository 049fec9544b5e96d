/*
 * Checks where the assembly's booter, rpc and discovery types come from and which source wins.
 */
package kd.bos.mservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MserviceAssemblyConfigTest {

    @AfterEach
    void reset() {
        // The test's properties are cleared and init runs again, so later tests see the bundled
        // values.
        System.clearProperty("mservice.rpc.type");
        System.clearProperty("lightboot_dubbo_zookeeper.config");
        MserviceAssemblyConfig.init();
    }

    @Test
    void bundledConfigGivesTheTypesItsNameSpells() {
        MserviceAssemblyConfig.init();
        assertEquals("lightboot", MserviceAssemblyConfig.getMserviceBooterType());
        assertEquals("dubbo", MserviceAssemblyConfig.getMserviceRpcType());
        assertEquals("zookeeper", MserviceAssemblyConfig.getMserviceDiscoveryType());
    }

    @Test
    void systemPropertyBeatsInlineConfigWhichBeatsBundledFile() {
        // An inline config given as key=value lines in a system property.
        System.setProperty("lightboot_dubbo_zookeeper.config",
                "mservice.rpc.type=grpc\nmservice.discovery.type=nacos");
        // The separate property beats the inline grpc for the rpc type, while discovery still
        // comes from the inline nacos.
        System.setProperty("mservice.rpc.type", "http");
        MserviceAssemblyConfig.init();
        assertEquals("http", MserviceAssemblyConfig.getMserviceRpcType());
        assertEquals("nacos", MserviceAssemblyConfig.getMserviceDiscoveryType());
        // the inline config replaces the bundled file whole
        assertEquals(null, MserviceAssemblyConfig.getMserviceBooterType());
    }
}
