/*
 * Process-wide holder of the four stores filled from sys_athena_dcs_config: typed primitives,
 * lists, maps and feature switches. SadcParser writes into them through the accessors that return
 * each store, and it calls resetAll when each parse starts, so values from an earlier parse are
 * gone before new ones arrive. The get* lookups read the stores and fall back to a default the
 * caller supplies.
 */
package app.clear;

import app.config.ConfigStore;
import app.config.ConfigStore2;
import app.config.FeatureFlags;
import app.config.TypedConfigStore;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

public class ConfigParserRegistry {

    private final TypedConfigStore primitiveConfigs = new TypedConfigStore();
    private final ConfigStore listConfigs = new ConfigStore();
    private final ConfigStore2 featureMaps = new ConfigStore2();
    private final FeatureFlags switchConfigs = new FeatureFlags();

    public static ConfigParserRegistry getInstance() {
        return ConfigParserRegistry.SingletonHolder.INSTANCE;
    }

    /**
     * Empties all four stores; SadcParser calls this at the start of each parse.
     */
    public void resetAll() {
        this.featureMaps.clearAll();
        this.listConfigs.clear();
        this.primitiveConfigs.clear();
        this.switchConfigs.clear();
    }

    public void dump(PrintWriter writer) {
        this.primitiveConfigs.dump(writer);
        this.listConfigs.dump(writer);
        this.featureMaps.dump(writer);
        this.switchConfigs.dump(writer);
    }

    /**
     * Reads only the primitive store; values from feature_switch tags are read through getSwitch
     * instead.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return this.primitiveConfigs.getBoolean(key, defaultValue);
    }

    public FeatureFlags getSwitchConfigs() {
        return this.switchConfigs;
    }
    public boolean getSwitch(String name, boolean defaultValue) {
        return this.switchConfigs.getBoolean(name, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return this.primitiveConfigs.getInt(key, defaultValue);
    }

    public List<Integer> getIntList(String name, List<Integer> defaults) {
        return listConfigs.getIntList(name, defaults);
    }

    public ConfigStore getListConfigs() {
        return this.listConfigs;
    }

    public long getLong(String key, long defaultValue) {
        return this.primitiveConfigs.getLong(key, defaultValue);
    }

    public ConfigStore2 getFeatureMaps() {
        return this.featureMaps;
    }

    public List<String> getStringList(String name, List<String> defaults) {
        return this.listConfigs.getStringList(name, defaults);
    }

    public TypedConfigStore getPrimitiveConfigs() {
        return this.primitiveConfigs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.primitiveConfigs, this.listConfigs, this.featureMaps, this.switchConfigs);
    }

    private static class SingletonHolder {
        private static final ConfigParserRegistry INSTANCE = new ConfigParserRegistry();
    }
}
