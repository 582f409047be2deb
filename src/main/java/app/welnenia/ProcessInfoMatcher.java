/*
 * Matches process records against one AppCareInfo. After an optional user check, either the
 * record's package name or one of its package-list entries must equal the info's package name.
 * Unlike AppInfoMatcher, it does not compare process names.
 */
package app.welnenia;

import com.oplus.app.athena.ProcDetailInfo;

import process.info.AppCareInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessInfoMatcher implements ProcMatcher {
    private AppCareInfo processInfo;

    public ProcessInfoMatcher(AppCareInfo processInfo) {
        this.processInfo = processInfo;
    }

    /**
     * A null input yields null; null items become matchers that never match.
     */
    public static List<ProcMatcher> wrapProcessInfos(List<AppCareInfo> processInfos) {
        if (processInfos == null) {
            return null;
        }

        List<ProcMatcher> procMatchers = new ArrayList<>();
        for (AppCareInfo item : processInfos) {
            procMatchers.add(new ProcessInfoMatcher(item));
        }
        return procMatchers;
    }

    @Override
    public boolean matches(ProcDetailInfo procDetailInfo) {
        if (processInfo == null || procDetailInfo == null) {
            return false;
        }

        // A negative user id disables the user check.
        if (processInfo.getUserId() >= 0 && processInfo.getUserId() != procDetailInfo.userId) {
            return false;
        }

        if (procDetailInfo.pkgName != null && procDetailInfo.pkgName.equals(processInfo.getPackageName())) {
            return true;
        }

        if (procDetailInfo.pkgList != null) {
            for (String pkgName : procDetailInfo.pkgList) {
                if (pkgName != null && pkgName.equals(processInfo.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null when the matcher was built without info.
     */
    @Override
    public String toString() {
        if (this.processInfo == null) {
            return null;
        }
        return this.processInfo.toString();
    }
}
