/*
 * Base for actions that queue AbnormalProcess entries through addOperation and handle them in
 * execute; subclasses compare each entry's strategy with type.
 */
package app.evdavia;

import com.oplus.app.athena.AbnormalMemoryInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class AbnormalAction {
    protected int type;
    protected List<AbnormalProcess> operations;

    public AbnormalAction(int type) {
        this.type = type;
        this.operations = new ArrayList<>();
    }

    /**
     * Stamps the status onto every AbnormalMemoryInfo the process carries; a null process is
     * ignored.
     */
    protected static void setAbStatus(AbnormalProcess proc, int status) {
        if (proc == null) {
            return;
        }
        for (AbnormalMemoryInfo info : proc.infos) {
            info.mAbStatus = status;
        }
    }

    public void addOperation(AbnormalProcess proc) {
        operations.add(proc);
    }

    public abstract void execute();
}
