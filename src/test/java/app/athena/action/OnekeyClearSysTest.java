/*
 * Runs a one-key clear from the recents caller and checks its outcomes: the game app is killed or
 * stopped, the media provider survives, callbacks get kill and cleanup reports, and a close-all
 * broadcast is sent. One IAthenaKillCallback stub is registered with both AthenaKillNotifier and
 * AthenaCleanManager under the tag onekey-test. It collects onAppKilled bundles in one list and
 * onAthenaCleanup infos in another, and it is unregistered from both singletons at the end. The
 * request goes in through postIntent, and ClearHost.idle runs before any check.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oplus.app.IAthenaKillCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import app.athena.notify.AthenaCleanManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class OnekeyClearSysTest {
    @Test
    public void oneKeyClearTakesBackgroundAppsKeepsProtectedOnesAndReportsThem() throws Exception {
        Context context = ClearHost.context();
        // Sets the one_key policy entry for the caller used below before any request is made.
        ClearHost.policy("one_key#com.oplus.recents", false);
        int game = ClearHost.run("com.example.game", 10123, "com.example.game", 900);
        // The media provider gets the same 900 as the game yet must survive, so that value alone
        // does not decide which app is taken.
        int media = ClearHost.run("com.android.providers.media", 10045, "com.android.providers.media", 900);
        List<Bundle> killed = new ArrayList<>();
        List<Bundle> cleaned = new ArrayList<>();
        IAthenaKillCallback callback = new IAthenaKillCallback.Stub() {
            @Override public void onAppKilled(Bundle bundle) {
                killed.add(bundle);
            }

            @Override public void onClearParamChanged() {
            }

            @Override public void onAthenaCleanup(List<Bundle> infos) {
                cleaned.addAll(infos);
            }
        };
        AthenaKillNotifier.getInstance().registerCallback(callback, "onekey-test");
        AthenaCleanManager.getInstance().registerCallback("onekey-test", callback);

        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        request.putString("caller_package", "com.oplus.recents");
        OnekeyClearEntry.getInstance().postIntent(request);
        ClearHost.idle();

        // Either outcome counts: a background app may be killed by pid or force-stopped for user
        // 0.
        assertTrue(ShadowProcess.wasKilled(game) || ClearHost.am.stoppedPackages.contains("com.example.game|0"));
        assertFalse(ShadowProcess.wasKilled(media));
        // Only the first report is read; one entry of its "list" must start with the game's
        // package and "#", and the rest of the entry is not checked.
        assertTrue(killed.get(0).getStringArrayList("list").stream().anyMatch(s -> s.startsWith("com.example.game#")));
        assertFalse(cleaned.isEmpty());
        boolean closeAll = false;
        // Scans every broadcast the application sent; once one matches FORCE_CLOSE_ALL_PROCESS, |=
        // keeps the flag true.
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            closeAll |= "android.intent.action.FORCE_CLOSE_ALL_PROCESS".equals(intent.getAction());
        }
        assertTrue(closeAll);
        AthenaKillNotifier.getInstance().unregisterCallback(callback, "onekey-test");
        AthenaCleanManager.getInstance().unregisterCallback("onekey-test", callback);
    }
}
