/*
 * Three compile-time int constants, inlined into each class that reads them.
 */
package app.resid;

public final class ResourceIds {

    public static final int textId = 2131296424;

    public static final int hintId = 2131296601;

    public static final int iconId = 2131296683;
}
