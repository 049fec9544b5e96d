/*
 * Runs a host's setup in three stages, each cleaned up before the next starts. It prints the
 * resolved assembly types and the registry address for the discovery type, then fetches /hello
 * from an embedded Jetty server. Next it calls an in-process Greeter export, and last it starts,
 * reports and stops the extra registrations for "example-app". Here it reads only the breaker
 * switch, the port and the metadata database URL from system properties.
 */
package example;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.ProxyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.mservice.circuitbreaker.filter.web.CircuitbreakerFilter;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.config.MserviceConfigUtil;
import kd.bos.service.register.extra.AbstractExtraAutoServiceRegistration;
import kd.bos.service.register.extra.ExtraRegisterStartService;

/**
 * Does a host program's part: resolves the assembly, serves one servlet behind the web breaker
 * filter in Jetty, calls one Dubbo service through the provider filter, and runs the extra
 * registrations for an app. Settings are system properties (see the README).
 */
public class SdkExample {

    public interface Greeter {
        String hello(String name);
    }

    public static void main(String[] args) throws Exception {
        String discovery = MserviceAssemblyConfig.getMserviceDiscoveryType();
        System.out.println("assembly: booter=" + MserviceAssemblyConfig.getMserviceBooterType() + " rpc="
                + MserviceAssemblyConfig.getMserviceRpcType() + " discovery=" + discovery);
        // The discovery type picks which registry address is built; with no registry URL set the
        // call gives null, which prints as "null".
        System.out.println(discovery + " registry address: " + MserviceConfigUtil.getRegisterUrlByType(discovery));

        // Set only when absent, so a URL given on the command line wins; a blocked request's reply
        // looks up API descriptions in this database.
        if (System.getProperty("metadata.db.url") == null) {
            // the host's metadata database: here an in-memory one made from the schema the SDK ships
            System.setProperty("metadata.db.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;"
                    + "INIT=RUNSCRIPT FROM 'classpath:kd/bos/mservice/sql/t_monitor_api_metadata.sql'");
        }
        // A count of 0 admits no request, so with the breaker on every GET of /hello is refused by
        // the filter and the printed reply is the text/json showMessage body instead of the
        // servlet's text.
        if (Boolean.getBoolean("gov.breaker.enable")) {
            FlowRule rule = new FlowRule("/hello");
            rule.setCount(0);
            FlowRuleManager.loadRules(Collections.singletonList(rule));
        }
        // Listens on loopback only, on port 8080 unless example.port says otherwise.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("example.port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        // The breaker filter covers every path, for direct requests only.
        context.addFilter(CircuitbreakerFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("hello from the servlet");
            }
        }), "/hello");
        server.setHandler(context);
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve("/hello").toURL().openConnection();
            // The \A delimiter makes next() return the whole body as one token.
            try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
                System.out.println("HTTP reply (" + connection.getContentType() + "): " + body.useDelimiter("\\A").next());
            }
        } finally {
            // Stopped in finally so the port is released even when the request fails.
            server.stop();
        }

        // injvm exports and refers within this JVM, so no network port or registry is needed.
        Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getExtension("injvm");
        ProxyFactory proxyFactory = ExtensionLoader.getExtensionLoader(ProxyFactory.class).getDefaultExtension();
        // Export and reference share this URL, so the call resolves to the local export; its group
        // is what the provider filter matches against a rule's limit app.
        URL url = URL.valueOf("injvm://" + InetAddress.getLoopbackAddress().getHostAddress() + "/"
                + Greeter.class.getName() + "?group=example");
        Greeter greeter = name -> "hello " + name;
        Exporter<Greeter> exporter = protocol.export(proxyFactory.getInvoker(greeter, Greeter.class, url));
        try {
            System.out.println("RPC reply: " + proxyFactory.getProxy(protocol.refer(Greeter.class, url)).hello("dubbo"));
        } finally {
            // Unexported in finally so the service is not left exported after a failed call.
            exporter.unexport();
        }

        ExtraRegisterStartService extra = new ExtraRegisterStartService();
        extra.start("example-app");
        // Only registrations whose start returned true are counted, so with none enabled this
        // prints 0.
        System.out.println("extra registrations started: " + extra.getStartedRegistrations().size());
        for (AbstractExtraAutoServiceRegistration<?> registration : extra.getStartedRegistrations()) {
            System.out.println(registration.getClass().getSimpleName() + " status: " + registration.getStatus());
        }
        // Deregisters and closes each started registration and empties the list.
        extra.stop();
    }
}
