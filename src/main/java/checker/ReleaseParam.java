package checker;

import java.util.ArrayList;
import java.util.List;

import evrito.ProcessEntry;
import evrito.ProcessItem;
import evrito.TimeBudget;

/**
 * A release target for one round of the memory release engine. Targets can be chained: the round
 * goes on while any target in the chain still needs memory, and a process may be killed when any
 * target in the chain allows it.
 */
public abstract class ReleaseParam {
    /**
     * This is a singly linked chain, set only by chain.
     */
    private ReleaseParam next;

    /** The amount this target still asks for, given what the round has reclaimed so far. */
    protected abstract boolean needs(TimeBudget reclaimed);

    /**
     * True when this target alone lets the process be killed.
     */
    protected abstract boolean allowsProcess(ProcessItem proc);

    protected abstract boolean allowsEntry(ProcessEntry entry);

    public abstract String describe();

    /**
     * Appends another target behind this one and returns this one, the head of the chain. A null
     * target leaves the chain as it is.
     */
    public ReleaseParam chain(ReleaseParam other) {
        // A target must not be chained twice, because the resulting cycle would make getCheckers
        // loop forever. When other already has followers, they come along with it.
        if (other != null && other != this) {
            ReleaseParam tail = this;
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = other;
        }
        return this;
    }

    /**
     * This builds a new list on each call, head first.
     */
    public List<ReleaseParam> getCheckers() {
        List<ReleaseParam> checkers = new ArrayList<>();
        for (ReleaseParam p = this; p != null; p = p.next) {
            checkers.add(p);
        }
        return checkers;
    }

    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (ReleaseParam p : getCheckers()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(p.describe());
        }
        return sb.toString();
    }

    /**
     * Stops at the first target that still needs memory.
     */
    public boolean needsRelease(TimeBudget reclaimed) {
        for (ReleaseParam p : getCheckers()) {
            if (p.needs(reclaimed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most permissive target decides, because one allowing target is enough.
     */
    public boolean canKillProcess(ProcessItem proc) {
        for (ReleaseParam p : getCheckers()) {
            if (p.allowsProcess(proc)) {
                return true;
            }
        }
        return false;
    }

    public boolean canKillEntry(ProcessEntry entry) {
        for (ReleaseParam p : getCheckers()) {
            if (p.allowsEntry(entry)) {
                return true;
            }
        }
        return false;
    }
}
