package api;

/**
 * User ids the app's framework calls take where the API wants a fixed target.
 */
public final class ApiCodes {
    /** Broadcasts the guard-elf part sends go to the device owner, user 0. */
    public static final int MAPI_SYS_BROADCAST_TO_OWNER = 0;

    /**
     * Private so the class is never instantiated; it only holds constants.
     */
    private ApiCodes() {
    }
}
