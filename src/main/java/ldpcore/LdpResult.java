package ldpcore;

/**
 * The outcome of one LdpProcessor.process call: the reported value, and whether a report was made
 * at all (an empty input gives no report).
 */
public class LdpResult {
    public final boolean valid;
    public final String encoded;

    /**
     * valid is false for an empty input or an empty dictionary; encoded then holds the input
     * unchanged.
     */
    public LdpResult(boolean valid, String encoded) {
        this.valid = valid;
        this.encoded = encoded;
    }

    @Override
    public String toString() {
        return "LdpResult{valid=" + valid + ", encoded=" + encoded + "}";
    }
}
