/*
 * Base for classes that write one integer setting to a kernel text file and can later write back
 * the value that was read from that file at first. applyBrivotro checks free file pages through
 * BrivotroManager, then calls prepare and setBrivotro, and the enabled flag follows whether
 * setBrivotro reported success. reset writes the saved default back through restoreDefaults and
 * clears that flag. Subclasses share vmBrivotro, which holds the parsed default, and the retries
 * counter, which limits how often prepare rereads the file.
 */
package brivotro;

import static app.util2.Logger.debugAssert;
import static app.util2.Logger.error;
import static app.util2.Logger.errorThrowable;

import android.text.TextUtils;

import app.shrink.ShrinkConfig;
import app.shrink.BrivotroManager;
import app.util.CommonUtils;

import util.dump.MemoryReclaimer;

import java.io.PrintWriter;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractBrivotro implements MemoryReclaimer {

  String tag = "ShrinkFile";
  /**
   * Starts at 10; subclasses decrement it in prepare so the default is read from the file a
   * bounded number of times, and getRetries exposes what remains.
   */
  public final AtomicInteger retries = new AtomicInteger(10);
  ShrinkConfig config;
  private final AtomicBoolean enabled = new AtomicBoolean(false);

  /**
   * Stays null until ensureDefaultVmBrivotro finds a positive value; subclasses treat null as no
   * known default and then skip writing to that file.
   */
  AtomicInteger vmBrivotro = null;

  public AbstractBrivotro(ShrinkConfig config) {
    this.config = config;
  }

  @Override
  public void reset() {
    restoreDefaults();
    enabled.set(false);
  }

  abstract void restoreDefaults();

  @Override
  public boolean isEnabled() {
    return enabled.get();
  }

  @Override
  public void dump(PrintWriter pw, String param) {
    if ("brivotro_node_info".equals(param)) {
      dumpState(pw);
    }
  }

  abstract void dumpState(PrintWriter pw);

  abstract boolean prepare();

  abstract boolean setBrivotro(int val);

  @Override
  public int applyBrivotro() {
    // Returns -1 only when prepare fails; when file pages are too few, nothing is written, enabled
    // keeps its previous value, and 0 is still returned.
    if (BrivotroManager.hasEnoughFilePages(config.minFileRequire)) {
      if (!prepare()) {
        return -1;
      }
      boolean success = setBrivotro(config.brivotro);
      enabled.set(success);
    }
    return 0;
  }

  @Override
  public int getRetries() {
    return retries.get();
  }

    void ensureDefaultVmBrivotro(String path) {
        try {
            String info = CommonUtils.readFileText(path);
            if (TextUtils.isEmpty(info)) {
                return;
            }
            try (Scanner sc = new Scanner(info)){
                while (sc.hasNext()) {
                    String line = sc.nextLine();
                    if (!TextUtils.isEmpty(line) && line.startsWith("vm_brivotro")) {
                        int index = line.indexOf(":");
                        // Expects the form "vm_brivotro: N" with exactly one character after the
                        // colon; for example "vm_brivotro: 60" has the colon at index 11 and
                        // parses substring(13), which is "60".
                        if (index > 0 && line.length() > index + 2) {
                            int val = Integer.parseInt(line.substring(index + 2));
                            if (val > 0) {
                                vmBrivotro = new AtomicInteger(val);
                            }
                            // Stops at the first well-formed line even when its value is not
                            // positive, which leaves vmBrivotro null; a non-numeric value throws
                            // and is logged by the inner catch.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                errorThrowable(tag, "ensureDefaultVmBrivotro error: ", e);
            }
        } catch (Exception e) {
            error(tag, "ensureDefaultVmBrivotro error=" + e);
        }
    }

    /**
     * Writes in the "vm_brivotro=N" form; zero or negative values are ignored without logging.
     */
    void setVmBrivotro(String path, int value) {
        if (value > 0) {
            CommonUtils.writeFileText(path, "vm_brivotro=" + value);
            debugAssert(tag, "set vm brivotro to " + value);
        }
    }

}
