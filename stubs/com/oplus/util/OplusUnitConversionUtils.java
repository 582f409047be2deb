// Stand-in for the device's com.oplus.util.OplusUnitConversionUtils: turns a byte count into the text the device shows, here through the host's Formatter.
package com.oplus.util;

import android.content.Context;
import android.text.format.Formatter;

public class OplusUnitConversionUtils {
    private final Context context;

    public OplusUnitConversionUtils(Context context) {
        this.context = context;
    }

    public String getUnitValue(long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
