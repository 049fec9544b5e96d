package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for a flow rule: grade 1 limits queries per second to count, grade 0 concurrent calls.
 */
public class FlowRule extends AbstractRule {

    public FlowRule(String resource, int grade, double count) {
        super(resource, grade, count);
    }
}
