package kd.bos.armor.core;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for the flow-control engine's rejection: thrown when a guarded call is blocked, with
 * the rule that blocked it (null when the blocking check has no rule of its own).
 */
public class ArmorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient AbstractRule rule;

    public ArmorException(String message, AbstractRule rule) {
        super(message);
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
