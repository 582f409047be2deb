/*
 * Matches running-process records against one OplusAppInfo's ApplicationInfo. It first filters by
 * user, then compares process name, package name and the record's package list, in that order. The
 * static wrapper turns a list of app infos into matchers for code that takes ProcMatcher lists.
 */
package app.welnenia;

import android.content.pm.ApplicationInfo;

import com.oplus.app.OplusAppInfo;
import com.oplus.app.athena.ProcDetailInfo;

import app.helper.NativeMethodWrapper;

import java.util.ArrayList;
import java.util.List;

public class AppInfoMatcher implements ProcMatcher {
    /**
     * Null when built from a null OplusAppInfo, which makes matches return false.
     */
    private ApplicationInfo appInfo;
    private OplusAppInfo oplusAppInfo;

    public AppInfoMatcher(OplusAppInfo oplusAppInfo) {
        this.oplusAppInfo = oplusAppInfo;
        if (oplusAppInfo != null) {
            this.appInfo = oplusAppInfo.appInfo;
        }
    }

    /**
     * A null input yields null; null items still become matchers that match nothing.
     */
    public static List<ProcMatcher> wrapAppInfos(List<OplusAppInfo> appInfos) {
        if (appInfos == null) {
            return null;
        }

        List<ProcMatcher> procMatchers = new ArrayList<>();
        for (OplusAppInfo item : appInfos) {
            procMatchers.add(new AppInfoMatcher(item));
        }
        return procMatchers;
    }

    @Override
    public boolean matches(ProcDetailInfo procDetailInfo) {
        if (appInfo == null || procDetailInfo == null) {
            return false;
        }

        // A negative user id derived from the uid skips the user filter, so the app matches in any
        // user.
        int userId = NativeMethodWrapper.getUserId(appInfo.uid);
        if (userId >= 0 && userId != procDetailInfo.userId) {
            return false;
        }

        if (procDetailInfo.procName != null && procDetailInfo.procName.equals(appInfo.processName)) {
            return true;
        }

        if (procDetailInfo.pkgName != null && procDetailInfo.pkgName.equals(appInfo.packageName)) {
            return true;
        }

        if (procDetailInfo.pkgList != null) {
            for (String pkgName : procDetailInfo.pkgList) {
                if (pkgName != null && pkgName.equals(appInfo.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        if (this.oplusAppInfo == null) {
            return null;
        }

        return this.oplusAppInfo.toString();
    }
}
