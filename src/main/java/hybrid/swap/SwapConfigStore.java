/*
 * Holds the hybrid swap configuration as a lazily created singleton. The typed prefs, lists and
 * maps come from StoreHub, and this class adds a table from scene name to a label-keyed map of
 * SwapConfigEntry. The configuration parser replaces that table through setConfigMap and readers
 * take copies through getConfigMap. Every access to the table synchronizes on the table itself.
 */
package hybrid.swap;

import android.util.ArrayMap;

import app.clear.StoreHub;
import app.util.CollectionUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;

public class SwapConfigStore extends StoreHub {
    private final ArrayMap<String, ArrayMap<Integer, SwapConfigEntry>> configMap = new ArrayMap<>();

    private SwapConfigStore() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates the instance exactly once.
     */
    private static class InstanceHolder {
        private static final SwapConfigStore INSTANCE = new SwapConfigStore();
    }

    public static SwapConfigStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void clear() {
        super.clear();
    }

    public boolean hasType(String type) {
        boolean containsKey;
        synchronized (this.configMap) {
            containsKey = this.configMap.containsKey(type);
        }
        return containsKey;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int verbose) {
        writer.println("[Dump Type Config]:");
        getPrefs().dump(writer);
        writer.println(" ");
        writer.println("[Dump List Config]:");
        getLists().dump(writer);
        writer.println(" ");
        writer.println("[Dump Map Config]:");
        getMaps().dump(writer);
        writer.println(" ");
        writer.println("[Dump Hybrid Swap Config]:");
        synchronized (this.configMap) {
            for (Map.Entry<String, ArrayMap<Integer, SwapConfigEntry>> entry : this.configMap.entrySet()) {
                String str = entry.getKey();
                ArrayMap<Integer, SwapConfigEntry> configEntryMap = entry.getValue();
                writer.println("type: " + str);
                for (Map.Entry<Integer, SwapConfigEntry> config : configEntryMap.entrySet()) {
                    writer.println("    label: " + config.getKey().intValue() + "  config: " + config.getValue().toString());
                }
                writer.println(" ");
            }
        }
    }

    /**
     * Returns a new map with the entries stored for type, or an empty map when the type is unknown
     * or has none, never null. Only the map is copied: the SwapConfigEntry objects, whose fields
     * are public, are shared with the store.
     */
    public ArrayMap<Integer, SwapConfigEntry> getConfigMap(String type) {
        ArrayMap<Integer, SwapConfigEntry> configMap;
        synchronized (this.configMap) {
            configMap = new ArrayMap<>();
            ArrayMap<Integer, SwapConfigEntry> origin = this.configMap.get(type);
            if (!CollectionUtils.isMapEmpty(origin)) {
                configMap.putAll(origin);
            }
        }
        return configMap;
    }

    /**
     * Clears and refills under the lock, so a concurrent getConfigMap sees either the old table or
     * the new one. The inner label maps are kept by reference.
     */
    public void setConfigMap(ArrayMap<String, ArrayMap<Integer, SwapConfigEntry>> configMap) {
        synchronized (this.configMap) {
            this.configMap.clear();
            this.configMap.putAll(configMap);
        }
    }

    /**
     * One action for a label: an action number, a cgroup type and a value string. isValid accepts
     * any action of 0 or more, so the default of -1 marks an entry as unusable.
     */
    public static class SwapConfigEntry {
        public String cgroupType;
        public int action = -1;
        public String value = null;

        public SwapConfigEntry(int action, String cgroup, String value) {
            this.cgroupType = null;
            this.action = action;
            this.cgroupType = cgroup;
            this.value = value;
        }

        public boolean isValid() {
            return this.action >= 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && SwapConfigEntry.class == obj.getClass()) {
                if (obj == this) {
                    return true;
                }
                SwapConfigEntry rhs = (SwapConfigEntry) obj;
                return this.action == rhs.action && this.cgroupType.equals(rhs.cgroupType) && this.value.equals(rhs.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Integer.valueOf(this.action), this.cgroupType, this.value);
        }

        @Override
        public String toString() {
            return "{action=" + this.action + ", cgroupType=" + this.cgroupType + ", value=" + this.value + '}';
        }
    }
}
