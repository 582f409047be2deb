// Stand-in for androidx core's package-private CallbackWithHandler: what TypefaceLoader reports a
// font load's result to.
package app.font;

interface LoadCallback {
    void onResult(TypefaceLoader.FontResult result);
}
