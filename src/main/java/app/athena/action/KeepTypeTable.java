/*
 * Holds lists of process matchers per keep type and answers which keep type, if any, a process
 * falls under. Callers fill the table through addConditions, which appends, or putConditions,
 * which replaces, and then query it with one of the find methods. Each find method returns the
 * first type whose matchers match, or -1 for no match; they differ only in which types they look
 * at and in what order. Types walked in the SparseArray come in ascending key order, so the
 * smallest matching type wins.
 */
package app.athena.action;

import android.util.SparseArray;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.welnenia.ProcMatcher;
import app.util.CollectionUtils;
import app.util2.Logger;

public class KeepTypeTable {
    String tag;

    KeepTypeTable(String tag) {
        this.tag = tag;
    }

    /**
     * SparseArray keeps its keys sorted, which fixes the search order of every find method that
     * walks it.
     */
    private final SparseArray<Collection<ProcMatcher>> conditionsByType = new SparseArray<>();
    private static final List<Integer> keepTypes = new ArrayList<>();

    /**
     * Stops at the first matcher that accepts the process; null info or null conditions count as
     * no match.
     */
    private boolean matchesAny(ProcDetailInfo info, Collection<ProcMatcher> conditions) {
        if (info == null) {
            Logger.warn(tag, "info is null");
            return false;
        }

        if (conditions == null) {
            Logger.warn(tag, "conditions is null");
            return false;
        }

        for (ProcMatcher matcher : conditions) {
            if (matcher.matches(info)) {
                return true;
            }
        }

        return false;
    }

    void addConditions(int keepType, Collection<ProcMatcher> conditions) {
        // -1 is the same no-type value the find methods return, so it is never stored as a key.
        if (keepType == -1) {
            Logger.warn(tag, "keep type is null");
            return;
        }

        // Empty input is ignored, leaving any existing list for the type untouched.
        if (CollectionUtils.isEmpty(conditions)) {
            return;
        }

        if (importantTypes.contains(Integer.valueOf(keepType))) {
            Logger.debugAssert(tag, "append " + keepType + " :" + conditions);
        } else {
            Logger.debugIfDebugEnabled(tag, "append " + keepType + " :" + conditions);
        }

        // A missing type gets a new list; the put call stores that new list, and for an existing
        // type it just rewrites the same list.
        Collection<ProcMatcher> currentConditions =
                conditionsByType.get(keepType, new ArrayList<ProcMatcher>());
        currentConditions.addAll(conditions);
        conditionsByType.put(keepType, currentConditions);
    }

    void putConditions(int keepType, Collection<ProcMatcher> conditions) {
        if (keepType == -1) {
            Logger.warn(tag, "keep type is null");
            return;
        }

        if (CollectionUtils.isEmpty(conditions)) {
            return;
        }

        if (importantTypes.contains(Integer.valueOf(keepType))) {
            Logger.debugAssert(tag, "insert " + keepType + " :" + conditions);
        } else {
            Logger.debugIfDebugEnabled(tag, "insert " + keepType + " :" + conditions);
        }

        // Replaces the type's list with the caller's collection itself, so a later addConditions
        // for this type adds into that collection.
        conditionsByType.put(keepType, conditions);
    }

    int findKeepType(ProcDetailInfo info) {
        if (info == null) {
            return -1;
        }

        // Ascending key order: if types 7 and 2 both match, 2 is returned.
        for (int i = 0; i < conditionsByType.size(); i++) {
            int type = conditionsByType.keyAt(i);
            Collection<ProcMatcher> conditions = conditionsByType.valueAt(i);
            if (matchesAny(info, conditions)) {
                return type;
            }
        }

        return -1;
    }

    int findKeepTypeIn(Collection<Integer> types, ProcDetailInfo info) {
        if (CollectionUtils.isEmpty(types) || info == null) {
            return -1;
        }
        // Order comes from the caller's collection rather than key order, and types with no stored
        // matchers are skipped.
        for (Integer type : types) {
            Collection<ProcMatcher> conditions = conditionsByType.get(type);
            if (CollectionUtils.isEmpty(conditions)) {
                continue;
            }
            if (matchesAny(info, conditions)) {
                return type;
            }
        }

        return -1;
    }

    int findOtherKeepType(ProcDetailInfo info, int currKeepType) {
        if (info == null) {
            return -1;
        }

        for (int i = 0; i < conditionsByType.size(); i++) {
            // Only the current type is passed over; the next matching type in key order is
            // reported, or -1.
            if (conditionsByType.keyAt(i) == currKeepType) {
                continue;
            }

            Collection<ProcMatcher> conditions = conditionsByType.valueAt(i);
            if (matchesAny(info, conditions)) {
                return conditionsByType.keyAt(i);
            }
        }

        return -1;
    }

    int findKeepTypeExcluding(ProcDetailInfo info, Collection<Integer> ignoresTypes) {
        // A null ignore collection gives -1 instead of being read as empty.
        if (info == null || ignoresTypes == null) {
            return -1;
        }

        for (int i = 0; i < conditionsByType.size(); i++) {
            int type = conditionsByType.keyAt(i);

            if (ignoresTypes.contains(type)) {
                continue;
            }

            Collection<ProcMatcher> conditions = conditionsByType.valueAt(i);
            if (matchesAny(info, conditions)) {
                return type;
            }
        }

        return -1;
    }

    int findKeepTypeWithSkip(ProcDetailInfo info, Map<Integer, List<String>> skipList) {
        if (info == null) {
            return -1;
        }
        for (int i = 0; i < conditionsByType.size(); i++) {
            int keepType = conditionsByType.keyAt(i);
            // A type is skipped only for packages listed under it, so other types can still match;
            // a null skipList skips nothing.
            if (skipList != null && skipList.containsKey(keepType)) {
                List<String> list = skipList.get(keepType);
                if (list != null && list.contains(info.pkgName)) {
                    Logger.debugAssert(tag, "skip to check keep_type " + keepType + " for " + info.pkgName);
                    continue;
                }
            }
            if (matchesAny(info, conditionsByType.valueAt(i))) {
                return keepType;
            }
        }
        return -1;
    }

    @SuppressWarnings("unused")
    void clear() {
        conditionsByType.clear();
    }

    /**
     * keep types whose added conditions are logged through debugAssert.
     */
    private static final List<Integer> importantTypes;

    static {
        // Fills keepTypes and fixes importantTypes as an unmodifiable list, so adding to it at
        // runtime throws UnsupportedOperationException.
        keepTypes.add(0);
        keepTypes.add(2);
        keepTypes.add(7);
        keepTypes.add(8);
        keepTypes.add(23);
        keepTypes.add(24);
        keepTypes.add(36);
        keepTypes.add(40);
        keepTypes.add(28);
        importantTypes = Collections.unmodifiableList(Arrays.asList(1,
                2, 3, 7, 8, 9,
                26, 10, 14, 15,
                22, 24, 28,
                34, 36, 40, 36,
                23, 41, 48, 46));
    }

}
