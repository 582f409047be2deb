/*
 * Holds two shared integer threshold tables: three low values and four high values.
 */
package app.athena.clear;

public class LevelThresholds {
    public static final int[] lowThresholds = {30, 50, 20};
    public static final int[] highThresholds = {80, 60, 40, 0};
}
