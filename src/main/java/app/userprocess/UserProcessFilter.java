package app.userprocess;

import android.content.Context;
import android.os.UserManager;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;

import app.util2.Logger;

/**
 * Picks the processes that belong to a user. The mode is a bit set: MODE_USER takes the processes
 * running as the user itself, MODE_PROFILES those of its profiles (a work profile).
 */
public final class UserProcessFilter {
    public static final int MODE_USER = 1;
    public static final int MODE_PROFILES = 2;

    private UserProcessFilter() {
    }

    public static List<ProcDetailInfo> filterByUser(Context context, List<ProcDetailInfo> procs, int mode, int userId) {
        List<ProcDetailInfo> result = new ArrayList<>();
        if (procs == null) {
            return result;
        }
        List<Integer> userIds = new ArrayList<>();
        if ((mode & MODE_USER) != 0) {
            userIds.add(userId);
        }
        // Profile lookup failures, including a null context, are logged. The user itself, if
        // MODE_USER asked for it, still counts.
        if ((mode & MODE_PROFILES) != 0) {
            try {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                for (int id : um.getProfileIds(userId, false)) {
                    // The user itself is left out here, so MODE_PROFILES alone never selects its
                    // processes.
                    if (id != userId) {
                        userIds.add(id);
                    }
                }
            } catch (RuntimeException e) {
                Logger.warn("UserProcessFilter", "no profiles of user " + userId + ": " + e);
            }
        }
        for (ProcDetailInfo proc : procs) {
            // Null entries are skipped. Mode 0 selects nothing.
            if (proc != null && userIds.contains(proc.userId)) {
                result.add(proc);
            }
        }
        return result;
    }
}
