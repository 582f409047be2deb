/*
 * Holds a pid as a MemoryInfo, narrowing the long argument to int.
 */
package process.memory;

public class PidValue implements MemoryInfo {
    public int pid;

    public PidValue(long pid) {
        this.pid = (int) pid;
    }
}
