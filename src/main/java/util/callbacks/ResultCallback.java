/*
 * Callback taking an int result code and a Bundle of extras.
 */
package util.callbacks;

import android.os.Bundle;

@FunctionalInterface
public interface ResultCallback {
    void onResult(int resultCode, Bundle extras);
}
