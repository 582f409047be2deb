package app.config;

/**
 * Switches of the app's own features.
 */
public class FeatureConfig {
    /**
     * Whether the freeze suggestion lists filter the installed apps (system apps, white lists,
     * exempt and dialog packages). With it off, DaldeLiaSettings treats every app as excluded.
     */
    public static boolean isFilterEnabled = true;
}
