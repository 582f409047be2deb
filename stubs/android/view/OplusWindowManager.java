// Stand-in for the device's OplusWindowManager (vendor window-manager extension): keeps what it is told and answers from that.
package android.view;

import android.os.RemoteException;

/** The focused window's package is not reported on this host. */
public class OplusWindowManager {
    public String getCurrentFocus() throws RemoteException {
        return null;
    }
}
