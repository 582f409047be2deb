/*
 * Functional interface accepting three values of independent generic types.
 */
package util.callbacks;

@FunctionalInterface
public interface TriConsumer<T, K, E> {
    void accept(T callback, K token, E cause);
}
