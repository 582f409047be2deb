// Stand-in for the R.attr ids ThemeContextWrapper reads (appcompat's theme, material's
// materialThemeOverlay): the app declares them in res/values/attrs.xml.
package res;

public final class R {
    public static final int theme = com.oplus.athena.R.attr.theme;
    public static final int themeOverlay = com.oplus.athena.R.attr.materialThemeOverlay;
}
