/*
 * Dumps a system service's state into a new text file under the app's files directory and returns
 * that file. Names follow "/dump_<service>[_<arg>]_<millis>.txt", and an empty service name (or
 * argument) returns null.
 */
package app.helper;

import android.content.Context;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DumpUtils {
    public static File dumpServiceToFile(Context context, String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            return null;
        } else {
            String dumpFileTag = "/dump_" + serviceName + "_" + System.currentTimeMillis() + ".txt";
            return writeDumpFile(context, serviceName, new String[0], dumpFileTag);
        }
    }

    public static File dumpServiceToFileWithArg(Context context, String serviceName, String arg) {
        File EMPT = null;
        return !TextUtils.isEmpty(serviceName)
                && !TextUtils.isEmpty(arg)
                ? writeDumpFile(context, serviceName, new String[]{arg}, "/dump_" + serviceName + "_" + arg + "_" + System.currentTimeMillis() + ".txt") : EMPT;
    }

    /**
     * The File is returned even after an IOException, so it may be missing, empty or partly
     * written.
     */
    private static File writeDumpFile(Context context, String serviceName, String[] args, String fileName) {
        if (args != null && !TextUtils.isEmpty(serviceName) && !TextUtils.isEmpty(fileName)) {
            File filesDir = context.getFilesDir();
            File dumpFile = new File(filesDir + fileName);

            try (FileOutputStream fos = new FileOutputStream(dumpFile)) {
                Debug.dumpService(serviceName, fos.getFD(), args);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return dumpFile;
        } else {
            return null;
        }
    }
}
