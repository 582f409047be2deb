/*
 * Groups int constants: two TYPE values, seven STATE values running from 0 to 6 in steps of one,
 * and two arrays of attribute ids with two and seven entries. All members are static.
 */
package resources;

public final class StyleableRes {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;

    public static final int STATE_NONE = 0;
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;
    public static final int STATE_THIRD = 3;
    public static final int STATE_FOURTH = 4;
    public static final int STATE_FIFTH = 5;
    public static final int STATE_SIXTH = 6;

    public static final int[] ATTRS_PRIMARY = {
            2130969051,
            2130969376
    };

    public static final int[] ATTRS_SECONDARY = {
            16842931,
            2130969060,
            2130969061,
            2130969062,
            2130969107,
            2130969116,
            2130969117
    };
}
