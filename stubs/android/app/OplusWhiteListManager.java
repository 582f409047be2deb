// Stand-in for the device's OplusWhiteListManager (vendor protect/white lists): keeps what it is told and answers from that.
package android.app;

import android.content.Context;

import java.util.ArrayList;

/** The device's white lists ship with its ROM; none are configured here, so every list is empty. */
public class OplusWhiteListManager {
    public OplusWhiteListManager(Context context) {
    }

    public ArrayList<String> getStageProtectList(int type) {
        return new ArrayList<>();
    }

    public ArrayList<String> getStageProtectListFromPkg(String pkg, int type) {
        return new ArrayList<>();
    }

    public ArrayList<String> getGlobalWhiteList() {
        return new ArrayList<>();
    }

    public ArrayList<String> getGlobalWhiteList(int type) {
        return new ArrayList<>();
    }
}
