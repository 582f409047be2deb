/*
 * Callback that receives an event code with its argument Bundle.
 */
package app.listener;

import android.os.Bundle;

public interface ActionCallback {

    void onAction(int event, Bundle args);
}
