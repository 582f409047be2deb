package app.evdavia;

/**
 * One {@code <abnormal_memory type label strategy>} entry of sys_clear_config. The type picks the
 * parser an abnormal-memory report goes to (the report's abnormal flag), the label matches the
 * report's label, and the strategy says what to do with the processes found.
 */
public class ParseRule {
    public final int type;
    /**
     * The abnormal flag this rule is routed by; it is the rule's type.
     */
    public final int flag;
    public final String label;
    public final int strategy;

    public ParseRule(int type, String label, int strategy) {
        this.type = type;
        // The flag is always the type, so code that routes by flag and code that reads the type
        // see the same number.
        this.flag = type;
        this.label = label;
        this.strategy = strategy;
    }

    @Override
    public String toString() {
        return "ParseRule{type=" + type + ", label=" + label + ", strategy=" + strategy + "}";
    }
}
