/*
 * Feeds ArmorExceptions carrying flow and degrade rules to ExceptionHandler.responseException and
 * checks the JSON reply written to a recording response. Rule resources are looked up in an
 * in-memory H2 metadata database seeded once for cluster c1. The detail starts with the API
 * description when that cluster has a non-empty one, and with the resource otherwise.
 */
package kd.bos.mservice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;

public class ExceptionHandlerTest {

    /** An in-memory metadata database created from the schema that ships with the SDK. */
    public static final String METADATA_DB = "jdbc:h2:mem:metadata;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:kd/bos/mservice/sql/t_monitor_api_metadata.sql'";

    /**
     * JUnit makes a new test instance per method, so each test starts with empty headers and body.
     */
    private final Map<String, String> headers = new HashMap<>();

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @BeforeAll
    static void database() throws SQLException {
        System.setProperty("metadata.db.url", METADATA_DB);
        // Picks which cluster's rows apply: c1's two /order/save rows are seen, c2's /slow row is
        // not.
        System.setProperty("clusterName", "c1");
        // The rows outlive this connection because DB_CLOSE_DELAY=-1 keeps the in-memory database
        // while the JVM runs.
        try (Connection connection = DriverManager.getConnection(METADATA_DB)) {
            // /order/save has an empty and a non-empty description; the reply uses "Order saving",
            // so the empty one is passed over.
            connection.createStatement().execute("insert into t_monitor_api_metadata values"
                    + " ('c1', '/order/save', ''), ('c1', '/order/save', 'Order saving'), ('c2', '/slow', 'other cluster')");
        }
    }

    @AfterAll
    static void reset() {
        System.clearProperty("metadata.db.url");
        System.clearProperty("clusterName");
    }

    @Test
    void flowRuleDetailStartsWithTheApiDescription() throws IOException {
        // A name:value pair in response.headers is added to the reply as that header.
        System.setProperty("response.headers", "X-Trace:t1");
        try {
            JsonNode reply = respond(new FlowRule("/order/save", 1, 2.9));
            assertEquals("showMessage", reply.get("a").asText());
            assertEquals("系统繁忙，请稍后再试", reply.get("p").get(0).get("msg").asText());
            // The count 2.9 is shown as 2, a whole number.
            assertEquals("Order saving请求过于频繁，每秒达到2次请求被限制流量,请联系系统管理员进行管理和配置",
                    reply.get("p").get(0).get("detail").asText());
            assertEquals("t1", headers.get("X-Trace"));
            assertEquals("max-age=0", headers.get("Cache-Control"));
        } finally {
            System.clearProperty("response.headers");
        }
    }

    @Test
    void degradeRulesWithoutDescriptionUseTheResource() throws IOException {
        // With no c1 row for /slow the resource leads the text. The second argument picks the
        // message: 0 gives the slow-response text, 1 a ratio showing 0.5, and 2 an error count
        // showing 5.0, each with the 10-second limit.
        assertEquals("/slow服务在系统中响应过慢，防止系统崩溃，服务被限制10秒,请联系系统管理员进行管理和配置", detail(new DegradeRule("/slow", 0, 50, 10)));
        assertEquals("/slow服务异常比例高于0.5，防止系统崩溃，服务被限制10秒,请联系系统管理员进行管理和配置", detail(new DegradeRule("/slow", 1, 0.5, 10)));
        assertEquals("/slow服务出错次数大于5.0，防止系统崩溃，服务被限制10秒,请联系系统管理员进行管理和配置", detail(new DegradeRule("/slow", 2, 5, 10)));
        // With second argument 0 this flow rule gives the concurrency text and no count.
        assertEquals("Order saving请求过于频繁，瞬间并发过高被限制流量,请联系系统管理员进行管理和配置",
                detail(new FlowRule("/order/save", 0, 3)));
        // An exception without a rule gets a fixed detail.
        assertEquals("too many request", detail(null));
    }

    @Test
    void unreachableDatabaseFallsBackToTheExceptionMessage() throws IOException {
        System.setProperty("metadata.db.url", "jdbc:unknown:db");
        try {
            // With an unknown driver the lookup fails, and the reply carries only msg, holding the
            // exception's own message JSON-escaped, with no detail.
            ExceptionHandler.responseException(new ArmorException("blocked \"/x\"", new FlowRule("/x", 1, 1)), response());
            assertEquals("[{\"p\":[{\"msg\":\"blocked \\\"/x\\\"\"}],\"a\":\"showMessage\"}]", body.toString("UTF-8"));
        } finally {
            // Restored rather than cleared, since the after-all step clears it and the remaining
            // tests still need the database.
            System.setProperty("metadata.db.url", METADATA_DB);
        }
    }

    private String detail(AbstractRule rule) throws IOException {
        // detail is called several times in one test, so the body is emptied before each reply.
        body.reset();
        return respond(rule).get("p").get(0).get("detail").asText();
    }

    private JsonNode respond(AbstractRule rule) throws IOException {
        ExceptionHandler.responseException(new ArmorException("blocked", rule), response());
        assertEquals("text/json;charset=utf-8", headers.get("Content-Type"));
        // The body is a JSON array whose first element holds p and a.
        return new ObjectMapper().readTree(body.toString("UTF-8")).get(0);
    }

    /** A response that keeps its headers and body for the test. */
    private HttpServletResponse response() {
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // A proxy stands in for the response: header and content-type calls are recorded in
        // headers, getOutputStream returns the stream into body, and any other call returns null.
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "addHeader":
                    case "setHeader":
                        headers.put((String) args[0], (String) args[1]);
                        return null;
                    case "setContentType":
                        headers.put("Content-Type", (String) args[0]);
                        return null;
                    case "getOutputStream":
                        return out;
                    default:
                        return null;
                    }
                });
    }
}
