/*
 * Starts one Jetty server on a free loopback port for all tests and sends real GET requests to it.
 * Each test switches the breaker on, and a rule with a count of 0 then shows which URI a request
 * is guarded under.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.util.ExceptionHandlerTest;

/**
 * Runs the filter in Jetty in front of a servlet that echoes the URI and the action the filter
 * handed on, and records what the thread still carries once the filter is done.
 */
class CircuitbreakerFilterTest {

    private static Server server;

    /**
     * Written on the Jetty worker thread and read on the test thread, hence volatile; it starts as
     * "unset" so a null read shows the filter ran and left no value behind.
     */
    private static volatile Object actionAfterFilter = "unset";

    @BeforeAll
    static void start() throws Exception {
        // A blocked request's reply is built with this metadata database.
        System.setProperty("metadata.db.url", ExceptionHandlerTest.METADATA_DB);
        // Port 0 lets the system pick a free port; get reads it back from the server's URI.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new CircuitbreakerFilter() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
                super.doFilter(request, response, chain);
                // Runs on the same worker thread as the servlet, after the whole chain has
                // returned.
                actionAfterFilter = InnerThreadTruck.get("batchInvokeAction");
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Echoes the URI the servlet received and the action the filter put on the thread,
                // or null.
                resp.getWriter().write(req.getRequestURI() + " " + InnerThreadTruck.get("batchInvokeAction"));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.clearProperty("metadata.db.url");
    }

    @AfterEach
    void reset() {
        // Rules and the switch are reset after each test so a block cannot leak into the next.
        FlowRuleManager.loadRules(Collections.emptyList());
        System.clearProperty("gov.breaker.enable");
    }

    @Test
    void requestPassesThroughToTheServlet() throws IOException {
        System.setProperty("gov.breaker.enable", "true");
        // An ordinary URI carries no action, so the servlet sees null.
        assertEquals("/app/hello null", get("/app/hello").body);
    }

    @Test
    void blockedRequestGetsTheShowMessageReply() throws IOException {
        System.setProperty("gov.breaker.enable", "true");
        block("/app/hello");
        Reply reply = get("/app/hello");
        // The refusal comes back as showMessage JSON rather than the servlet's text, with the
        // resource name in its detail.
        assertEquals("text/json;charset=utf-8", reply.type);
        assertEquals("max-age=0", reply.cacheControl);
        assertTrue(reply.body.contains("\"a\":\"showMessage\""), reply.body);
        assertTrue(reply.body.contains("/app/hello请求过于频繁"), reply.body);
    }

    @Test
    void actionUriIsGuardedUnderItsCutUri() throws IOException {
        System.setProperty("gov.breaker.enable", "true");
        // The filter cuts the URI after the segment holding batchInvokeAction, so
        // "/form/batchInvokeAction.do/page1" is guarded as "/form/batchInvokeAction.do". "save"
        // reaches the servlet through the thread, and the servlet still sees the full URI.
        assertEquals("/form/batchInvokeAction.do/page1 save", get("/form/batchInvokeAction.do/page1?action=save").body);
        // The filter removed the action from the thread before the request finished.
        assertNull(actionAfterFilter);
        block("/form/batchInvokeAction.do");
        // page2 is cut to the same URI as page1, so the rule on the cut URI refuses it too.
        assertTrue(get("/form/batchInvokeAction.do/page2?action=audit").body.contains("showMessage"));
        // without an action the raw URI names the breaker
        assertEquals("/form/batchInvokeAction.do/page2 null", get("/form/batchInvokeAction.do/page2").body);
    }

    private static void block(String resource) {
        FlowRule rule = new FlowRule(resource);
        rule.setCount(0);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
    }

    /**
     * Blocked replies are read through getInputStream too, which HttpURLConnection allows only for
     * a non-error status, so the filter's refusal is not sent as an HTTP error.
     */
    private static Reply get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "localhost",
                server.getURI().getPort(), path).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new Reply(scanner.useDelimiter("\\A").next(), connection.getContentType(),
                    connection.getHeaderField("Cache-Control"));
        }
    }

    /**
     * The body, Content-Type and Cache-Control of one reply.
     */
    private static final class Reply {
        final String body;
        final String type;
        final String cacheControl;

        Reply(String body, String type, String cacheControl) {
            this.body = body;
            this.type = type;
            this.cacheControl = cacheControl;
        }
    }
}
