/*
 * Base for parsers that collect abnormal memory reports and parse rules through addInfo and
 * addRule, then turn them into AbnormalProcess records in parse. Subclasses read infos and rules
 * directly and use the static lookups to merge a report into a record they already hold. The type
 * argument is not stored.
 */
package app.evdavia;

import com.oplus.app.athena.AbnormalMemoryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbnormalMemoryParser {
    /**
     * A linear scan that returns the first record with this pid, or null if there is none.
     */
    protected static AbnormalProcess findByPid(Set<AbnormalProcess> list, int pid) {
        for (AbnormalProcess value : list) {
            if (value.pid == pid) {
                return value;
            }
        }
        return null;
    }

    protected static AbnormalProcess findByLabelAndType(Set<AbnormalProcess> list, String label, int type) {
        for (AbnormalProcess value : list) {
            // Both label and strategy must match, so the same label under two strategies gives two
            // separate records. A record's label must not be null, because equals is called on it.
            if (value.label.equals(label) && value.strategy == type) {
                return value;
            }
        }
        return null;
    }

    public AbnormalMemoryParser(int type) {
        infos = new ArrayList<>();
        rules = new ArrayList<>();
    }

    public abstract List<AbnormalProcess> parse();

    public void addInfo(AbnormalMemoryInfo info) {
        infos.add(info);
    }

    public void addRule(ParseRule rule) {
        rules.add(rule);
    }
    protected List<AbnormalMemoryInfo> infos;
    protected List<ParseRule> rules;
}
