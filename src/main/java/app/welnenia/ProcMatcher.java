/*
 * Predicate deciding whether one ProcDetailInfo record belongs to a target.
 */
package app.welnenia;

import com.oplus.app.athena.ProcDetailInfo;

public interface ProcMatcher {
    public boolean matches(ProcDetailInfo procDetailInfo);
}
