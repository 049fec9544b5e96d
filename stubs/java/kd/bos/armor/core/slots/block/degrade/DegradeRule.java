package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for a degrade rule: grade 0 slow responses, 1 error ratio, 2 error count, each over
 * count; the resource stays blocked for timeWindow seconds.
 */
public class DegradeRule extends AbstractRule {

    private final int timeWindow;

    public DegradeRule(String resource, int grade, double count, int timeWindow) {
        super(resource, grade, count);
        this.timeWindow = timeWindow;
    }

    public int getTimeWindow() {
        return timeWindow;
    }
}
