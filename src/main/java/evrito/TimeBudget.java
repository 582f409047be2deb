package evrito;

/**
 * Mutable holder passed into cleanup calls. Every field starts at zero.
 */
public class TimeBudget {
    public long deadlineNanos = 0;
    public long startNanos = 0;
    public long elapsedNanos = 0;
    public int attempts = 0;
}
