// Stand-in for kotlin-stdlib's SetsKt___SetsKt facade part under its minified name h0_2: only the
// parent of x5.e0_2; nothing of it is called.
package x5;

public class h0_2 {
}
