// Stand-in for the device's OplusSettings (the maker's per-app settings file store): keeps what it is told and answers from that.
package com.oplus.settings;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each named config is a file under the caller's files dir ("oplus_settings/<type>/<name>"): what
 * writeConfig's stream is given, readConfig's stream gives back. A config never written reads as
 * null.
 */
public class OplusSettings {
    private static File fileOf(Context context, String name, int type) {
        return new File(new File(context.getFilesDir(), "oplus_settings/" + type), name);
    }

    public static InputStream readConfig(Context context, String name, int type) throws IOException {
        File file = fileOf(context, name, type);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    public static OutputStream writeConfig(Context context, String name, int type) throws IOException {
        File file = fileOf(context, name, type);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(file);
    }
}
