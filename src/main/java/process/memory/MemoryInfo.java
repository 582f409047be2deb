package process.memory;

/**
 * One memory figure read from the system: a process's memory (ProcessInfo) or a single size keyed
 * by name (PidValue), as the memory nodes return them.
 */
public interface MemoryInfo {
}
