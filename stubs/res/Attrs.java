// Stand-in for material's R.attr ids that ColorShadowHelper reads (elevationOverlayEnabled,
// elevationOverlayColor, colorSurface): the app declares them in res/values/attrs.xml.
package res;

public final class Attrs {
    public static final int shadowEnabled = com.oplus.athena.R.attr.elevationOverlayEnabled;
    public static final int shadowBaseColor = com.oplus.athena.R.attr.elevationOverlayColor;
    public static final int shadowOpaqueColor = com.oplus.athena.R.attr.colorSurface;
}
