package flags;

import android.content.Intent;

/**
 * Flags the app adds to the broadcasts it sends to the system and other apps.
 */
public final class IntentFlags {
    /** Background receivers get them too (Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND, 0x01000000). */
    public static final int RECEIVER_FLAGS = Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND;

    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private IntentFlags() {
    }
}
