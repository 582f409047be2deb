package app.evdavia;

import android.util.ArraySet;

import com.oplus.app.athena.AbnormalMemoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import abnormal.memory.JailStatus;
import app.util2.Logger;

/**
 * Groups AbnormalMemoryInfo entries into one AbnormalProcess per label, pid and strategy.
 */
public class AbnormalMemoryCollector extends AbnormalMemoryParser {

    public AbnormalMemoryCollector(int type) {
        super(type);
    }

    /**
     * A pid already collected under the same label and strategy gets the info appended rather than
     * a second entry.
     */
    private static Set<AbnormalProcess> groupFor(Map<String, Set<AbnormalProcess>> groups, String label, int strategy) {
        String key = label + '\u0000' + strategy;
        Set<AbnormalProcess> group = groups.get(key);
        if (group == null) {
            group = new ArraySet<>();
            groups.put(key, group);
        }
        return group;
    }

    private static void collectForPids(Set<AbnormalProcess> processes, AbnormalMemoryInfo info, final int strategy) {
        for (int pid : info.mPidList) {
            AbnormalProcess proc = findByPid(processes, pid);
            if (proc == null) {
                processes.add(AbnormalProcess.createForPid(pid, info.mUid, info.mLabel, strategy, info));
            } else {
                proc.addInfo(info);
            }
        }
    }

    @Override
    public List<AbnormalProcess> parse() {
        Map<String, Set<AbnormalProcess>> groups = new HashMap<>();
        boolean parsed = false;
        // Only the first rule whose label matches applies.
        for (AbnormalMemoryInfo info : infos) {
            parsed = false;
            for (ParseRule rule : rules) {
                if (rule.label.equals(info.mLabel)) {
                    collectForPids(groupFor(groups, info.mLabel, rule.strategy), info, rule.strategy);
                    parsed = true;
                    break;
                }
            }
            // Only app processes without a matching rule fall back to strategy 1
            if (!parsed && (info.mUid >= 10000)) {
                 collectForPids(groupFor(groups, info.mLabel, 1), info, 1);
                 parsed = true;
            }
            // Infos that match no rule and have a uid below 10000 are marked SKIP_NONE_CONFIG and
            // produce no process.
            if (!parsed) {
                Logger.warn("AbnormalMemoryAction", "can not parse " + info.toString());
                info.mAbStatus = JailStatus.SKIP_NONE_CONFIG.getCode();
            }
        }
        List<AbnormalProcess> processes = new ArrayList<AbnormalProcess>();
        for (Set<AbnormalProcess> group : groups.values()) {
            processes.addAll(group);
        }
        return processes;
    }
}
