// Stand-in for kotlin-stdlib's MapsKt__MapsJVMKt under its minified name b0_2 (a target of x5.z_2):
// mapCapacity, the HashMap capacity that holds the expected size without rehashing.
package x5;

public class b0_2 {
    public static int a(int i) {
        if (i < 0) return i;
        if (i < 3) return i + 1;
        if (i < (1 << 30)) return (int) ((float) i / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
