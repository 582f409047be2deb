package evrito;

/**
 * Mutable holder passed into cleanup calls: what a release round has reclaimed so far (MB) and how
 * many processes it killed. Every field starts at zero.
 */
public class TimeBudget {
    public long reclaimedAnon = 0;
    public long reclaimedRss = 0;
    public long reclaimedSwap = 0;
    public int killedCount = 0;
}
