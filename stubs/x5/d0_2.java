// Stand-in for kotlin-stdlib's MapsKt___MapsKt facade part under its minified name d0_2: only the
// parent of x5.z_2; nothing of it is called.
package x5;

public class d0_2 {
}
