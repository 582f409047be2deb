/*
 * Wraps a single int memory value and prints it as "mem=" followed by the number.
 */
package app.memory2;

public class MemValue {
    public int value = 0;

    public MemValue(int val){
        value = val;
    }

    @Override
    public String toString() {
        return "mem=" + value;
    }
}
