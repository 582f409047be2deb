/*
 * Turns reports into records keyed by label, using the strategy of the first rule whose label
 * equals the report's label. It never looks at running processes, and a report that matches no
 * rule is marked as skipped instead of producing a record.
 */
package app.evdavia;

import android.util.ArraySet;

import com.oplus.app.athena.AbnormalMemoryInfo;

import abnormal.memory.JailStatus;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LabelMatchParser extends AbnormalMemoryParser {
    public LabelMatchParser(int type) {
        super(type);
    }

    private static void addByLabel(Set<AbnormalProcess> list, AbnormalMemoryInfo info, int type) {
        // Merges reports that share a label and strategy. For example, two reports labelled x
        // under strategy 3 become one record that holds both reports.
        AbnormalProcess x = findByLabelAndType(list, info.mLabel, type);
        if (x == null) {
            list.add(AbnormalProcess.createForLabel(info.mLabel, type, info));
        } else {
            x.addInfo(info);
        }
    }

    /**
     * Needs no running processes: one process per label and rule strategy, merging infos with the same
     * label.
     */
    @Override
    public List<AbnormalProcess> parse() {
        ArraySet<AbnormalProcess> result = new ArraySet<>();
        for (AbnormalMemoryInfo info : infos) {
            boolean canParse = false;
            // Only the first rule with a matching label counts; the break skips any later rule
            // with the same label.
            Iterator<ParseRule> it = rules.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ParseRule rule = it.next();
                // equals is called on rule.label, so every rule must have a non-null label.
                if (rule.label.equals(info.mLabel)) {
                    addByLabel(result, info, rule.strategy);
                    canParse = true;
                    break;
                }
            }
            if (!canParse) {
                Logger.warn(TAG, "can not parse " + info.toString());
                // This status is what the callback sees for reports that had no config.
                info.mAbStatus = JailStatus.SKIP_NONE_CONFIG.getCode();
            }
        }
        return new ArrayList<>(result);
    }
    private static final String TAG = "AbnormalMemoryAction";
}
