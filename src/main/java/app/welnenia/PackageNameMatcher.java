/*
 * Matches a process record by a bare name, with no user filter: the name may equal the record's
 * package name, its process name or any entry in its package list.
 */
package app.welnenia;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageNameMatcher implements ProcMatcher {
    private String name;

    public PackageNameMatcher(String name) {
        this.name = name;
    }

    /**
     * A null input yields null; a null name produces a matcher that never matches, since
     * equals(null) is false.
     */
    public static List<ProcMatcher> wrapPackageNames(List<String> names) {
        if (names == null) {
            return null;
        }

        List<ProcMatcher> procMatchers = new ArrayList<>();
        for (String item : names) {
            procMatchers.add(new PackageNameMatcher(item));
        }
        return procMatchers;
    }

    @Override
    public boolean matches(ProcDetailInfo procDetailInfo) {
        if (procDetailInfo == null) {
            return false;
        }

        if (procDetailInfo.pkgName != null && procDetailInfo.pkgName.equals(name)) {
            return true;
        }

        if (procDetailInfo.procName != null && procDetailInfo.procName.equals(name)) {
            return true;
        }

        if (procDetailInfo.pkgList != null) {
            for (String pkgName : procDetailInfo.pkgList) {
                if (pkgName != null && pkgName.equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the raw name, which may be null.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
