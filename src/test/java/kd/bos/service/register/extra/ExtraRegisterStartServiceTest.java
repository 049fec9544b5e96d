/*
 * Runs a local Nacos naming server and starts ExtraRegisterStartService against it, as a host
 * would. It then checks what the service registered by reading the server's HTTP instance list.
 * The connection settings under the mservice.extra.registry.nacos. prefix are set once for the
 * class. The "enable" flag is set or cleared by each test, and stop clears everything.
 */
package kd.bos.service.register.extra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.nacos.NacosNamingServer;

/**
 * Starts the extra Nacos registration as a host does, against the Nacos stand-in server.
 */
class ExtraRegisterStartServiceTest {

    private static final String PREFIX = "mservice.extra.registry.nacos.";

    private static NacosNamingServer server;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port; getAddress gives the host:port used both for
        // the registry setting and for the queries in hosts.
        server = new NacosNamingServer(0);
        System.setProperty(PREFIX + "serverAddr", server.getAddress());
        System.setProperty(PREFIX + "group", "EXTRA");
        System.setProperty(PREFIX + "ip", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty(PREFIX + "port", "8080");
        // Configured metadata is expected to appear on the registered instance under the same key,
        // which is checked as metadata "zone".
        System.setProperty(PREFIX + "metadata.zone", "z1");
    }

    @AfterAll
    static void stop() {
        server.stop();
        for (String key : new String[] {"serverAddr", "group", "ip", "port", "metadata.zone", "enable"}) {
            System.clearProperty(PREFIX + key);
        }
    }

    @Test
    void registersSetsStatusAndDeregisters() throws Exception {
        System.setProperty(PREFIX + "enable", "true");
        ExtraRegisterStartService service = new ExtraRegisterStartService();
        service.start("demo-app");
        AbstractExtraAutoServiceRegistration<?> registration = service.getStartedRegistrations().get(0);
        JsonNode host = hosts("demo-app").get(0);
        assertEquals(8080, host.get("port").asInt());
        assertEquals("z1", host.get("metadata").get("zone").asText());
        // serverInstanceId is not configured here, yet it is expected in the instance metadata.
        assertTrue(host.get("metadata").has("serverInstanceId"));

        registration.setStatus("DOWN");
        // DOWN reads back at once, whereas UP may take a few refreshes, as the loop below allows
        // for.
        assertEquals("DOWN", registration.getStatus());
        registration.setStatus("UP");
        // the client refreshes its cached instance list every few hundred milliseconds
        for (int i = 0; i < 50 && !"UP".equals(registration.getStatus()); i++) {
            Thread.sleep(100);
        }
        assertEquals("UP", registration.getStatus());
        registration.setStatus("STARTING");
        // After STARTING, the instance stays enabled on the server.
        assertTrue(hosts("demo-app").get(0).get("enabled").asBoolean());

        service.stop();
        // Stopping the service is expected to deregister the instance, so the list comes back
        // empty.
        assertEquals(0, hosts("demo-app").size());
    }

    @Test
    void disabledRegistrationRegistersNothing() throws IOException {
        // With no "enable" property, start is expected to register nothing and return no
        // registrations.
        System.clearProperty(PREFIX + "enable");
        ExtraRegisterStartService service = new ExtraRegisterStartService();
        service.start("quiet-app");
        assertTrue(service.getStartedRegistrations().isEmpty());
        assertEquals(0, hosts("quiet-app").size());
    }

    private static JsonNode hosts(String app) throws IOException {
        // The service name takes Nacos's group@@service form, so it matches the group "EXTRA" set
        // in start.
        URL list = new URL("http://" + server.getAddress() + "/nacos/v1/ns/instance/list?serviceName=EXTRA@@" + app);
        return new ObjectMapper().readTree(list).get("hosts");
    }
}
