/*
 * Receives either a finished ShrinkResult or an error message string.
 */
package app.shrink2;

public interface ShrinkCallback {
    void onResult(ShrinkResult result);

    void onError(String str);
}
