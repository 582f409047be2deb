// Stand-in for the device's OplusScreenDragUtil (one-handed/drag screen state): keeps what it is told and answers from that.
package android.view;

/** The screen is never dragged (offset) on this host. */
public class OplusScreenDragUtil {
    public static boolean isOffsetState() {
        return false;
    }
}
