// Stand-in for kotlin-stdlib's ComparisonsKt___ComparisonsKt facade part (package-private in the
// library): only the parent of app.order.NaturalOrdering; nothing of it is called.
package app.order;

public class BaseOrdering {
}
