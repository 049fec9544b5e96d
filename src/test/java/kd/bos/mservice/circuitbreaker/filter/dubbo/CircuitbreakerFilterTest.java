/*
 * Each test gets fresh proxies for a Greeter and a DispatchService and switches the breaker on.
 * Flow rules with a count of 0 then show which resource name the filter guards, through the rule
 * carried by the thrown ArmorException.
 */
package kd.bos.mservice.circuitbreaker.filter.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.ProxyFactory;
import com.alibaba.dubbo.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.armor.core.ArmorException;
import kd.bos.service.DispatchService;

/**
 * Runs the filter in Dubbo's own provider chain: services are exported and called over injvm.
 */
public class CircuitbreakerFilterTest {

    public interface Greeter {
        String hello(String name);
    }

    private final Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getExtension("injvm");

    private final ProxyFactory proxyFactory = ExtensionLoader.getExtensionLoader(ProxyFactory.class)
            .getDefaultExtension();

    /**
     * Kept so the after-each step can unexport every service this test exported.
     */
    private final List<Exporter<?>> exporters = new ArrayList<>();

    private Greeter greeter;

    private DispatchService dispatch;

    @BeforeEach
    void export() {
        greeter = export(Greeter.class, name -> "hello " + name);
        // Joins appId and method with a dot, so an admitted dispatch call is easy to tell from a
        // refused one.
        dispatch = export(DispatchService.class, (service, appId, method) -> appId + "." + method);
    }

    @AfterEach
    void unexport() {
        exporters.forEach(Exporter::unexport);
        // Rules and the switch are reset after each test so none leak into the next.
        FlowRuleManager.loadRules(Collections.emptyList());
        System.clearProperty("gov.breaker.enable");
    }

    @Test
    void callPassesThroughTheFilter() {
        System.setProperty("gov.breaker.enable", "true");
        assertEquals("hello kd", greeter.hello("kd"));
    }

    @Test
    void blocksByInterfaceAndMethodForTheUrlGroup() {
        System.setProperty("gov.breaker.enable", "true");
        FlowRule rule = rule(Greeter.class.getName() + "#hello");
        // Limited to g, the group in the export URL; the call is still refused, so that group is
        // what the filter passes as the caller.
        rule.setLimitApp("g");
        FlowRuleManager.loadRules(Collections.singletonList(rule));
        ArmorException e = assertThrows(ArmorException.class, () -> greeter.hello("kd"));
        // The guarded resource is the interface's full name, a hash and the method name.
        assertEquals(Greeter.class.getName() + "#hello", e.getRule().getResource());
    }

    @Test
    void dispatchCallsAreGuardedByAppAndAction() {
        System.setProperty("gov.breaker.enable", "true");
        FlowRuleManager.loadRules(Arrays.asList(rule("app1:save"), rule("app1:audit")));
        // A dispatch call is guarded as appId:method, here app1:save, and is refused with that
        // rule.
        assertEquals("app1:save", assertThrows(ArmorException.class,
                () -> dispatch.invoke("svc", "app1", "save")).getRule().getResource());
        // load has no rule, so the call reaches the service and returns app1.load.
        assertEquals("app1.load", dispatch.invoke("svc", "app1", "load"));
        // The attachment set on the caller's RpcContext travels with the next call; for the method
        // batchInvokeAction the filter takes the action from it, so the resource is app1:audit,
        // not app1:batchInvokeAction.
        RpcContext.getContext().setAttachment("batchInvokeAction", "audit");
        assertEquals("app1:audit", assertThrows(ArmorException.class,
                () -> dispatch.invoke("svc", "app1", "batchInvokeAction")).getRule().getResource());
    }

    private <T> T export(Class<T> type, T impl) {
        URL url = URL.valueOf("injvm://127.0.0.1/" + type.getName() + "?group=g");
        exporters.add(protocol.export(proxyFactory.getInvoker(impl, type, url)));
        return proxyFactory.getProxy(protocol.refer(type, url));
    }

    private static FlowRule rule(String resource) {
        FlowRule rule = new FlowRule(resource);
        // A count of 0 lets no call through, so any call on the resource is refused.
        rule.setCount(0);
        return rule;
    }
}
