/*
 * Checks that AthenaService passes work on to the system service. A start command's action and
 * package extra must reach a recorded clearProcess call. Calls on the binder returned by onBind
 * must reach the system, and answers seeded in AppHost.answers must come back to the caller. The
 * test also registers a client kill-info callback through that binder, takes the callback the
 * system received and invokes it, expecting the same Bundle to reach the client. The system
 * service is published before the service is started.
 */
package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;

import com.oplus.athena.interaction.IAthenaKillCallback;
import com.oplus.athena.interaction.IAthenaKillerManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the start command's extras and the bound IAthenaKillerManager reach the system service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class KillerBinderTest {

    @Test
    public void startCommandAndBinderForwardToTheSystem() throws Exception {
        AppHost.publishSystemService();
        ServiceController<AthenaService> controller = AppHost.startAthenaService();

        // The intent carries the action and a packageName extra; startCommand(0, 2) passes flags 0
        // and start id 2.
        controller.withIntent(new Intent("oplus.intent.action.REQUEST_CLEAR_SPEC_APP")
                .putExtra("packageName", "com.example.a")).startCommand(0, 2);
        // awaitCall waits for a recorded system call with the given name that matches the
        // predicate, here the clearProcess call whose Bundle names this package, so unrelated
        // calls cannot satisfy it.
        AppHost.Call clear = AppHost.awaitCall("clearProcess",
                c -> "com.example.a".equals(((Bundle) c.args[0]).getString("packageName")));
        assertNotNull(clear);
        // The forwarded Bundle also carries the intent's action under "action".
        assertEquals("oplus.intent.action.REQUEST_CLEAR_SPEC_APP", ((Bundle) clear.args[0]).getString("action"));

        IAthenaKillerManager manager = IAthenaKillerManager.Stub.asInterface(controller.get().onBind(new Intent()));
        // The canned reply is removed in finally, so a failed assertion still leaves no
        // getWhiteList answer behind in AppHost for later tests.
        AppHost.answers.put("getWhiteList", Arrays.asList("com.example.white"));
        try {
            assertEquals(Arrays.asList("com.example.white"), manager.getWhiteList(0));
        } finally {
            AppHost.answers.remove("getWhiteList");
        }

        // the client's kill-info callback reaches the system wrapped in the system's interface
        List<Bundle> killed = new ArrayList<>();
        IAthenaKillCallback client = new IAthenaKillCallback.Stub() {
            // Only onAppKilled records anything; the other two methods are empty because only the
            // kill path is driven.
            @Override
            public void onAppKilled(Bundle bundle) {
                killed.add(bundle);
            }

            @Override
            public void onClearParamChanged() {
            }

            @Override
            public void onAthenaCleanup(List<Bundle> clearInfos) {
            }
        };
        manager.registerAthenaKillInfo(client, "com.example.client");
        // args[1] is the client name given at registration, and args[0] is the callback object the
        // system was handed.
        AppHost.Call registered = AppHost.awaitCall("registerAthenaKillInfo",
                c -> "com.example.client".equals(c.args[1]));
        assertNotNull(registered);
        Bundle info = new Bundle();
        info.putString("pkg", "com.example.b");
        ((com.oplus.app.IAthenaKillCallback) registered.args[0]).onAppKilled(info);
        // Exactly one delivery shows the system-side callback forwards each onAppKilled once.
        assertEquals(1, killed.size());
        // assertSame shows the client got the very Bundle object passed to the system-side
        // callback.
        assertSame(info, killed.get(0));
    }
}
