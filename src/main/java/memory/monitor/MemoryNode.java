package memory.monitor;

import process.memory.MemoryInfo;

import java.util.Map;

/**
 * A source of memory figures keyed by K (a name for the system and kernel nodes, a pid for the
 * process nodes).
 */
public abstract class MemoryNode<K> {

    /**
     * Reads every entry the node has. Nodes that are only queried by request (pid, uid) have
     * nothing to read here and give null.
     */
    public Map<K, MemoryInfo> collect() {
        // Nodes that read all entries at once override this; callers must handle a null result.
        return null;
    }
}
