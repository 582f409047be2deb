/*
 * Subclass that uses a single proc file both to read the default and to write new values. prepare
 * spends one retry per call reading the default until one is found, and setBrivotro and
 * restoreDefaults write only once a default is known.
 */
package brivotro;

import static app.util2.Logger.info;

import java.io.PrintWriter;

import app.shrink.ShrinkConfig;
import app.util.CommonUtils;

public class Kernel504Brivotro extends AbstractBrivotro {

    public Kernel504Brivotro(ShrinkConfig config) {
        super(config);
        info(tag, "init brivotro utils for kernel version for 5.04");
    }

    @Override
    public void dumpState(PrintWriter pw) {
        String brivotro = CommonUtils.readFileText("/proc/oplus_healthinfo/brivotro_para");
        pw.println("/proc/oplus_healthinfo/brivotro_para: ");
        pw.println(brivotro);
    }

    @Override
    public boolean prepare() {
        if (vmBrivotro == null) {
            int retry = retries.get();
            // The call that spends a retry returns true even if the read found nothing, so
            // setBrivotro then returns false; only when no retries remain does a missing default
            // make prepare return false.
            if (retry > 0) {
                retries.set(retry - 1);
                if (vmBrivotro == null) {
                    ensureDefaultVmBrivotro("/proc/oplus_healthinfo/brivotro_para");
                }
            } else if (vmBrivotro == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void restoreDefaults() {
        if (vmBrivotro != null) {
            setVmBrivotro("/proc/oplus_healthinfo/brivotro_para", vmBrivotro.get());
        }
    }

    @Override
    public boolean setBrivotro(int val) {
        boolean success = false;
        // A write counts as success without checking whether the file write itself worked.
        if (vmBrivotro != null) {
            setVmBrivotro("/proc/oplus_healthinfo/brivotro_para", val);
            success = true;
        }
        return success;
    }

}
