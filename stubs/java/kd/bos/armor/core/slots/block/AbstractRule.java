package kd.bos.armor.core.slots.block;

/**
 * Stand-in for the flow-control engine's rule: the resource it guards, its grade and count.
 */
public abstract class AbstractRule {

    private final String resource;

    private final int grade;

    private final double count;

    protected AbstractRule(String resource, int grade, double count) {
        this.resource = resource;
        this.grade = grade;
        this.count = count;
    }

    public String getResource() {
        return resource;
    }

    public int getGrade() {
        return grade;
    }

    public double getCount() {
        return count;
    }
}
