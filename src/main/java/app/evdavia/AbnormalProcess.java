/*
 * Describes one target of an abnormal-memory action: pid, uid, label, strategy, an optional
 * ProcDetailInfo and the AbnormalMemoryInfo entries that led to it. Instances come only from the
 * static factories, and equality uses label, pid and strategy, so a set keeps one entry per triple
 * while later infos are merged in with addInfo. The package-private fields are read directly by
 * the actions.
 */
package app.evdavia;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AbnormalProcess {
    int pid;
    int uid;
    String label;
    List<AbnormalMemoryInfo> infos;
    int strategy;
    ProcDetailInfo procInfo;

    private AbnormalProcess() {
        infos = new ArrayList<>();
    }

    public static AbnormalProcess createForPid(int pid, int uid, String label, int strategy, AbnormalMemoryInfo info) {
        return create(pid, uid, label, strategy, null, info);
    }

    /**
     * A null info leaves infos empty; createForPid passes no ProcDetailInfo, and createForLabel
     * also sets pid and uid to 0.
     */
    public static AbnormalProcess create(int pid, int uid, String label, int strategy, ProcDetailInfo procInfo, AbnormalMemoryInfo info) {
        AbnormalProcess proc = new AbnormalProcess();
        proc.pid = pid;
        proc.uid = uid;
        proc.label = label;
        proc.strategy = strategy;
        proc.procInfo = procInfo;
        if (info != null) {
            proc.infos.add(info);
        }
        return proc;
    }

    public static AbnormalProcess createForLabel(String label, int strategy, AbnormalMemoryInfo info) {
        return create(0, 0, label, strategy, null, info);
    }

    public void addInfo(AbnormalMemoryInfo info) {
        if (info != null) {
            this.infos.add(info);
        }
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        // The exact class is compared, so subclass instances never equal this one; a null label
        // throws here, while hashCode accepts it.
        if (o.getClass() != AbnormalProcess.class) return false;
        final AbnormalProcess proc = (AbnormalProcess) o;
        return this.label.equals(proc.label) && this.pid == proc.pid
        && this.strategy == proc.strategy;
    }

    public int hashCode() {
        return Objects.hash(this.label, this.pid, this.strategy);
    }

    public String toString() {
        return "pid:" + this.pid + ", uid:" + this.uid + ", label:" + this.label + ", strategy:" + this.strategy;
    }
}
