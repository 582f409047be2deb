/*
 * Subclass that works with two proc files: one holding the single setting and one holding four
 * space-separated integers. The defaults for both files are read lazily in prepare, and each call
 * uses up one shared retry. Either default can stay null independently of the other. setBrivotro
 * and restoreDefaults write only to the files whose default is known, and setBrivotro reports
 * success if at least one write was attempted.
 */
package brivotro;

import static app.util2.Logger.debugAssert;
import static app.util2.Logger.error;
import static app.util2.Logger.errorThrowable;
import static app.util2.Logger.info;

import android.text.TextUtils;

import app.shrink.ShrinkConfig;
import app.util.CommonUtils;

import java.io.PrintWriter;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class Kernel510Brivotro extends AbstractBrivotro {

    /**
     * Holds the four integers read from the dynamic file; stays null until a line with exactly
     * four non-negative values is seen.
     */
    private AtomicIntegerArray dynamicBrivotro = null;

    public Kernel510Brivotro(ShrinkConfig config) {
        super(config);
        info(tag, "init brivotro utils for kernel version above 5.10");
    }

    private void ensureDefaultDynamicBrivotro() {
        try {
            String info = CommonUtils.readFileText("/proc/oplus_mem/dynamic_brivotro");
            if (TextUtils.isEmpty(info)) {
                return;
            }
            try (Scanner sc = new Scanner(info)) {
                while (sc.hasNext()) {
                    String line = sc.nextLine();
                    if (!TextUtils.isEmpty(line) && line.contains(" ")) {
                        String[] split = line.split(" ");
                        // Only lines that split on single spaces into exactly four fields count;
                        // the first such line ends the scan, and if it holds a negative value
                        // nothing is stored.
                        if (split.length == 4) {
                            int[] temp = new int[split.length];
                            boolean normalValue = true;
                            for (int i = 0; i < split.length; i++) {
                                // A non-numeric field throws NumberFormatException, which the
                                // catch below logs, leaving dynamicBrivotro unset for the next
                                // retry.
                                int val = Integer.parseInt(split[i]);
                                if (val >= 0) {
                                    temp[i] = val;
                                } else {
                                    normalValue = false;
                                    break;
                                }
                            }
                            if (normalValue) {
                                dynamicBrivotro = new AtomicIntegerArray(temp);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                errorThrowable(tag, "ensureDefaultDynamicSwappniess error: ", e);
            }
        } catch (Exception e) {
            error(tag, "ensureDefaultDynamicSwappniess error=" + e);
        }
    }

    /**
     * Replaces the first and third fields with the new value and keeps the second and fourth from
     * the saved defaults; for example, defaults "100 50 120 30" with value 80 give "80 50 80 30".
     * Requires dynamicBrivotro to be non-null, which setBrivotro checks.
     */
    private String buildDynamicValue(int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value).append(" ");
        sb.append(dynamicBrivotro.get(1)).append(" ");
        sb.append(value).append(" ");
        sb.append(dynamicBrivotro.get(3));
        return sb.toString();
    }

    /**
     * Rebuilds the saved defaults in their original four-field order, so restoreDefaults writes
     * back exactly what was read.
     */
    private String formatDynamicValues() {
        StringBuilder sb = new StringBuilder();
        sb.append(dynamicBrivotro.get(0)).append(" ");
        sb.append(dynamicBrivotro.get(1)).append(" ");
        sb.append(dynamicBrivotro.get(2)).append(" ");
        sb.append(dynamicBrivotro.get(3));
        return sb.toString();
    }

    private void writeDynamicBrivotro(String value) {
        if (!TextUtils.isEmpty(value)) {
            CommonUtils.writeFileText("/proc/oplus_mem/dynamic_brivotro", value);
            debugAssert(tag, "set dynamic brivotro to " + value);
        }
    }

    @Override
    public void dumpState(PrintWriter pw) {
        String brivotro = CommonUtils.readFileText("/proc/oplus_mem/brivotro_para");
        pw.println("/proc/oplus_mem/brivotro_para: ");
        pw.println(brivotro);

        pw.println("-----------------------------");

        String dBrivotro = CommonUtils.readFileText("/proc/oplus_mem/dynamic_brivotro");
        pw.println("/proc/oplus_mem/dynamic_brivotro: ");
        pw.println(dBrivotro);
    }

    @Override
    public boolean prepare() {
        // Once both defaults are known, no further retries are spent and the files are not reread.
        if (vmBrivotro != null && dynamicBrivotro != null) {
            return true;
        }
        // Defaults are read only a limited number of times
        int retry = retries.get();
        if (retry > 0) {
            retries.set(retry - 1);
            if (vmBrivotro == null) {
                ensureDefaultVmBrivotro("/proc/oplus_mem/brivotro_para");
            }
            if (dynamicBrivotro == null) {
                ensureDefaultDynamicBrivotro();
            }
            // Returns true while retries remain even if both reads failed, so applyBrivotro goes
            // on to setBrivotro, which then returns false and leaves the setting disabled.
            return true;
        }
        // After retries run out, prepare succeeds if at least one default was found, and only that
        // file is written.
        return vmBrivotro != null || dynamicBrivotro != null;
    }

    @Override
    public void restoreDefaults() {
        if (vmBrivotro != null) {
            setVmBrivotro("/proc/oplus_mem/brivotro_para", vmBrivotro.get());
        }
        if (dynamicBrivotro != null) {
            writeDynamicBrivotro(formatDynamicValues());
        }
    }

    @Override
    public boolean setBrivotro(int val) {
        boolean success = false;
        if (vmBrivotro != null) {
            setVmBrivotro("/proc/oplus_mem/brivotro_para", val);
            success = true;
        }
        if (dynamicBrivotro != null) {
            writeDynamicBrivotro(buildDynamicValue(val));
            success = true;
        }
        return success;
    }
}
