package app.shrink;

import app.clear.ClearConfigHelper;

import java.util.Map;

public class ShrinkConfig {
    public int brivotro = 60;
    public int minFileRequire = 500;

    public void loadConfig() {
        Map<String, Integer> config = ClearConfigHelper.getInstance().getIntMap("shrink_file_config");

        if (config != null) {
            // Absent keys fall back to the same defaults as the fields, so a config map lacking a
            // key leaves brivotro 60 and minimum 500.
            Integer rate = config.getOrDefault("camera_brivotro", 60);
            if (rate != null) {
                brivotro = rate;
            }

            Integer minRequire = config.getOrDefault("camera_file_min_require", 500);
            if (minRequire != null) {
                minFileRequire = minRequire;
            }
        }
    }
}
