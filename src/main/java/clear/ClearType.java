package clear;

/**
 * Clear type codes as the clear records carry them (ClearRecord.mClearType).
 */
public class ClearType {

    /**
     * A clear made because memory ran low: the low-memory requester's code (4, see
     * AthenaClearCodes) or one of the memory release engine's types (the 4000 range, see
     * EvriToAction.parseClearType).
     */
    public static boolean isLowMemoryClear(int clearType) {
        // The 4000 range here is 4000 to 4099 inclusive.
        return clearType == 4 || (clearType >= 4000 && clearType < 4100);
    }
}
