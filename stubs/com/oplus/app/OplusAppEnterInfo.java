// Stand-in for the device's com.oplus.app.OplusAppEnterInfo: what the app-switch manager reports when an app or activity comes to the front (a plain value).
package com.oplus.app;

import android.os.Bundle;

public class OplusAppEnterInfo {
    public String targetName;
    public boolean firstStart;
    public Bundle extension = new Bundle();
}
