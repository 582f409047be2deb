// Stand-in for the device's com.oplus.app.OplusAppExitInfo: what the app-switch manager reports when an app or activity leaves the front (a plain value).
package com.oplus.app;

import android.os.Bundle;

public class OplusAppExitInfo {
    public String targetName;
    public Bundle extension = new Bundle();
}
