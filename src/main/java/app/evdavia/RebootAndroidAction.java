/*
 * Marks each queued process of the matching strategy REBOOT_ANDROID and, if at least one matched,
 * logs their labels joined by commas and calls ProcKillManager.setTrashCleanEnabled(true) once;
 * entries of other strategies are only logged.
 */
package app.evdavia;

import com.oplus.athena.systemservice.action.prockill.ProcKillManager;

import java.util.ArrayList;
import java.util.List;

import abnormal.memory.JailStatus;
import app.util2.Logger;

public class RebootAndroidAction extends AbnormalAction {

    public RebootAndroidAction(int type) {
        super(type);
    }

    @Override
    public void execute() {
        List<String> reasons = new ArrayList<>();
        for (AbnormalProcess proc : operations) {
            if (proc.strategy != this.type) {
                Logger.warn("AbnormalMemoryAction", "Aha, Note that the program should not run here to execute " + proc.toString());
                continue;
            }
            reasons.add(proc.label);
            setAbStatus(proc, JailStatus.REBOOT_ANDROID.getCode());
        }
        // With no matching entry nothing is logged and the manager is not called.
        if (!reasons.isEmpty()) {
            Logger.warn("AbnormalMemoryAction", "set silence reboot android reason:" + String.join(",", reasons));
            ProcKillManager.getInstance().setTrashCleanEnabled(true);
        }
    }
}
