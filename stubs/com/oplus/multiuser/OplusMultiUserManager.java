// Stand-in for the device's OplusMultiUserManager (multi-system-user service): answers from the multi-system user ids it holds (none is created here).
package com.oplus.multiuser;

import java.util.HashSet;
import java.util.Set;

public class OplusMultiUserManager {
    private static final OplusMultiUserManager INSTANCE = new OplusMultiUserManager();
    private final Set<Integer> multiSystemUsers = new HashSet<>();

    public static OplusMultiUserManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isMultiSystemUserId(int userId) {
        return multiSystemUsers.contains(userId);
    }
}
