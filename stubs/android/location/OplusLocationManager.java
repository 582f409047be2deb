// Stand-in for the device's OplusLocationManager (vendor location extension): keeps what it is told and answers from that.
package android.location;

import java.util.ArrayList;
import java.util.List;

/** No package uses location on this host. */
public class OplusLocationManager {
    public List<String> getInUsePackagesList() {
        return new ArrayList<>();
    }
}
