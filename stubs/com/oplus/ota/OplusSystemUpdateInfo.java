// Stand-in for the device's OplusSystemUpdateInfo (OTA update state): a plain value.
package com.oplus.ota;

public class OplusSystemUpdateInfo {
    private int updateType;
    private boolean updateSucc;

    public int getUpdateType() {
        return updateType;
    }

    public boolean isUpdateSucc() {
        return updateSucc;
    }
}
