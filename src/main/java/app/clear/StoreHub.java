/*
 * Groups four config stores, for maps, lists, typed preferences and feature flags, behind one
 * object and forwards each getter to the matching store. The "Into" getters pass the caller's out
 * container straight through, and the shorter variants pass null for it, so the stores decide how
 * the result is built. clear and dump act on all four stores together.
 */
package app.clear;

import app.config.ConfigStore;
import app.config.ConfigStore2;
import app.config.FeatureFlags;
import app.config.TypedConfigStore;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class StoreHub {
    /**
     * These fields are protected, so subclasses can reach the stores directly as well as through
     * the getters.
     */
    protected final ConfigStore2 maps = new ConfigStore2();
    protected final ConfigStore lists = new ConfigStore();
    protected final TypedConfigStore prefs = new TypedConfigStore();
    protected final FeatureFlags flags = new FeatureFlags();

    public void clear() {
        this.maps.clearAll();
        this.lists.clear();
        this.prefs.clear();
        this.flags.clear();
    }

    public void dump(PrintWriter pw) {
        // Output order is fixed: preferences, lists, maps, then feature flags.
        this.prefs.dump(pw);
        this.lists.dump(pw);
        this.maps.dump(pw);
        this.flags.dump(pw);
    }

    /**
     * Writes only the feature flags, which are the last part of the full dump.
     */
    public void dumpFeatureConfig(PrintWriter pw) {
        this.flags.dump(pw);
    }

    /**
     * The listener fires when a list or a map is put under this key. It is held weakly, so the
     * caller keeps it alive.
     */
    public void registerConfigListener(String key, ClearConfigHelper.ConfigListener listener) {
        this.lists.addListener(key, listener);
        this.maps.addListener(key, listener);
    }

    public boolean getPrefBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    /**
     * Returns the store object itself, so callers can change what every getter here reads;
     * getLists, getMaps and getPrefs do the same.
     */
    public FeatureFlags getFlags() {
        return this.flags;
    }

    public boolean getFlag(String key, boolean defValue) {
        return this.flags.getBoolean(key, defValue);
    }

    public int getPrefInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    public List<Integer> getIntListInto(String key, List<Integer> out) {
        return this.lists.getIntList(key, out);
    }

    public Map<String, Integer> getIntMap(String key) {
        // Passes a null out map; the store decides what container it returns.
        return getIntMapInto(key, null);
    }

    public Map<String, Integer> getIntMapInto(String key, Map<String, Integer> out) {
        return this.maps.getIntegerMap(key, out);
    }

    public ConfigStore getLists() {
        return this.lists;
    }

    public long getPrefLong(String key, long defValue) {
        return this.prefs.getLong(key, defValue);
    }

    public Map<String, Long> getLongMapInto(String key, Map<String, Long> out) {
        return this.maps.getLongMap(key, out);
    }

    public ConfigStore2 getMaps() {
        return this.maps;
    }

    public String getPrefString(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    public List<String> getStringList(String key) {
        // Like getIntMap, delegates with a null out list.
        return getStringListInto(key, null);
    }

    public List<String> getStringListInto(String key, List<String> out) {
        return this.lists.getStringList(key, out);
    }

    public Map<String, String> getStringMap(String key) {
        return getStringMapInto(key, null);
    }

    public Map<String, String> getStringMapInto(String key, Map<String, String> out) {
        return this.maps.getStringMap(key, out);
    }

    public TypedConfigStore getPrefs() {
        return this.prefs;
    }
}
