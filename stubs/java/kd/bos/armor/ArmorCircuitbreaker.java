package kd.bos.armor;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import java.util.concurrent.Callable;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/**
 * Stand-in for the platform's "armor" breaker, whose flow-control engine cannot be had here: it
 * hands the work on to Sentinel. The content names the Sentinel context, the app id is its origin,
 * the breaker's name is the guarded resource. Rules are whatever the host loaded into Sentinel's
 * rule managers (FlowRuleManager, DegradeRuleManager). A blocked call throws ArmorException
 * carrying the blocking rule.
 */
public class ArmorCircuitbreaker implements Circuitbreaker {

    private String name;

    private Entry entry;

    @Override
    public Circuitbreaker withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void setContent(String content) {
        setContent(content, "");
    }

    @Override
    public void setContent(String content, String appId) {
        ContextUtil.enter(content, appId == null ? "" : appId);
    }

    @Override
    public Circuitbreaker begin() {
        try {
            entry = SphU.entry(name);
            return this;
        } catch (BlockException e) {
            // try-with-resources never closes a breaker whose begin failed, so leave the context here
            ContextUtil.exit();
            throw new ArmorException(e.getClass().getSimpleName() + " on " + name, toRule(e.getRule()));
        }
    }

    @Override
    public Object call(Callable task) {
        try {
            return task.call();
        } catch (Exception e) {
            Tracer.traceEntry(e, entry);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDException(e, BosErrorCode.bOS);
        }
    }

    @Override
    public void close() {
        if (entry != null) {
            entry.exit();
            entry = null;
        }
        ContextUtil.exit();
    }

    private static AbstractRule toRule(com.alibaba.csp.sentinel.slots.block.AbstractRule rule) {
        if (rule instanceof com.alibaba.csp.sentinel.slots.block.flow.FlowRule) {
            com.alibaba.csp.sentinel.slots.block.flow.FlowRule flow = (com.alibaba.csp.sentinel.slots.block.flow.FlowRule) rule;
            return new FlowRule(flow.getResource(), flow.getGrade(), flow.getCount());
        }
        if (rule instanceof com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule) {
            com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule degrade = (com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule) rule;
            return new DegradeRule(degrade.getResource(), degrade.getGrade(), degrade.getCount(), degrade.getTimeWindow());
        }
        return null;
    }
}
