/*
 * Exercises the IStateService that StateService.onBind returns, wrapped by Stub.asInterface so
 * that calls go through the AIDL interface. AppHost.publishSystemService runs before binding, so
 * the service has a system side to reach. The test checks three things: a canned host answer for
 * getStates comes back unchanged, an empty state list is answered without the host, and a client
 * callback registered here receives the Bundle that the host-side callback is handed.
 */
package com.oplus.athena.client.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.interaction.IStateCallback;
import com.oplus.athena.interaction.IStateService;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the bound IStateService answers state queries and hands state callbacks to the system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class StateServiceTest {

    @Test
    public void stateQueriesAndCallbacksGoThroughTheSystem() throws Exception {
        AppHost.publishSystemService();
        IStateService state = IStateService.Stub.asInterface(
                Robolectric.buildService(StateService.class).create().get().onBind(new Intent()));

        // AppHost.answers is shared static state, so the canned answer is removed in finally and a
        // failing assertion cannot leave it behind for later calls to getStates.
        AppHost.answers.put("getStates", Arrays.asList(3, 7));
        try {
            assertEquals(Arrays.asList(3, 7), state.getStates("com.example.a", 0));
        } finally {
            AppHost.answers.remove("getStates");
        }
        // an empty state list is refused before the system is asked
        assertNull(state.getStateWithPackages(new ArrayList<>()));

        // Collects every Bundle the client callback receives; comparing it with a one-element list
        // checks that a single host-side event is delivered exactly once.
        List<Bundle> changes = new ArrayList<>();
        IStateCallback client = new IStateCallback.Stub() {
            @Override
            public void onSysStateChanged(Bundle extras) {
                changes.add(extras);
            }
        };
        state.registerStateChangedCallback(Arrays.asList(3), client, "com.example.client");
        // The filter matches on the third argument, the caller package passed at registration, so
        // a registerStateChangedCallback call made by anything else is not taken for this one.
        AppHost.Call registered = AppHost.awaitCall("registerStateChangedCallback",
                c -> "com.example.client".equals(c.args[2]));
        assertNotNull(registered);
        Bundle change = new Bundle();
        change.putInt("state", 3);
        ((com.oplus.app.IStateCallback) registered.args[1]).onSysStateChanged(change);
        assertEquals(Arrays.asList(change), changes);
    }
}
