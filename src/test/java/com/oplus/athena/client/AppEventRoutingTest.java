/*
 * Checks how broadcasts map to bus event ids. Every event on a fixed set of ids is recorded into a
 * queue, and intents are sent one at a time. The first test starts AthenaService so that its
 * dynamically registered receivers exist. The second test uses broadcasts handled without that
 * start and toggles the context's ready flag. It shows that an event sent while the app is not
 * ready arrives later rather than immediately.
 */
package com.oplus.athena.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import athena.core.AthenaContext;
import scene.AppEventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 2: broadcasts to the app's receivers turn into their numbered events on the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoSmsApp.class)
public class AppEventRoutingTest {
    private static final String SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";
    /**
     * Filled by the bus listener and drained by next(). A blocking queue lets next() wait briefly
     * for each event.
     */
    private final LinkedBlockingQueue<Pair<Integer, Bundle>> events = new LinkedBlockingQueue<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SAFE);
        // Only these ids are recorded. A broadcast that maps to any other id never enters the
        // queue, so it shows up as null from next().
        AppEventBus.getInstance().registerAll((id, data) -> events.add(Pair.create(id, data)),
                Arrays.asList(1, 2, 4, 6, 7, 8, 10, 11, 12, 14, 105, 201, 501));
    }

    /**
     * Waits for the next recorded event in up to 50 rounds. Each round is a 20 ms poll followed by
     * 100 ms of main-looper time, so posted or delayed dispatch can run. It returns null after
     * about 5 s of looper time.
     */
    private Pair<Integer, Bundle> next() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Pair<Integer, Bundle> e = events.poll(20, TimeUnit.MILLISECONDS);
            if (e != null) {
                return e;
            }
            AppHost.idleMain(Duration.ofMillis(100));
        }
        return null;
    }

    private Pair<Integer, Bundle> send(Intent intent) throws InterruptedException {
        // Drops leftovers from the previous send, so the returned pair is not an event from an
        // earlier broadcast.
        events.clear();
        app.sendBroadcast(intent);
        return next();
    }

    @Test
    public void dynamicReceiverEventsReachTheBus() throws Exception {
        AppHost.startAthenaService();

        assertEquals(1, (int) send(new Intent(Intent.ACTION_SCREEN_OFF)).first);
        assertEquals(2, (int) send(new Intent(Intent.ACTION_SCREEN_ON)).first);
        assertEquals(6, (int) send(new Intent(Intent.ACTION_SHUTDOWN)).first);
        assertEquals(7, (int) send(new Intent(Intent.ACTION_DATE_CHANGED)).first);
        Pair<Integer, Bundle> added = send(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.a")).putExtra(Intent.EXTRA_UID, 10123));
        assertEquals(8, (int) added.first);
        assertEquals("com.example.a", added.second.getString("package_name"));
        assertEquals(10123, added.second.getInt("package_uid"));
        // The same added action with EXTRA_REPLACING set maps to 12 instead of 8.
        assertEquals(12, (int) send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a"))
                .putExtra(Intent.EXTRA_REPLACING, true)).first);
        Pair<Integer, Bundle> user = send(new Intent(Intent.ACTION_USER_STARTED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        assertEquals(201, (int) user.first);
        assertEquals(10, user.second.getInt("userId"));
        Pair<Integer, Bundle> camera = send(new Intent("oplus.intent.action.camerastate")
                .putExtra("packageName", "com.example.cam").putExtra("cameraState", 0));
        assertEquals(14, (int) camera.first);
        assertEquals("com.example.cam", camera.second.getString("pkg"));
        assertEquals(105, (int) send(new Intent("com.oplus.action.RECONFIRM_PLAYER")
                .putExtra("PkgName", "com.example.music")).first);
        // The update list is carried into the event under "data", the same key the config tests
        // build by hand.
        Pair<Integer, Bundle> rom = send(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList("x"))));
        assertEquals(4, (int) rom.first);
        assertEquals(Arrays.asList("x"), rom.second.getStringArrayList("data"));
    }

    @Test
    public void staticReceiverWaitsUntilTheAppIsReady() throws Exception {
        // Ready is set first, so these two broadcasts are dispatched at once rather than held back
        // as in the case below.
        AthenaContext.peekInstance().setReady(true);
        assertEquals(10, (int) send(new Intent("oplus.intent.action.BOOT_COMPLETED")).first);
        assertEquals(501, (int) send(new Intent("oplus.intent.action.AUTO_FROZEN_APPS")).first);

        AthenaContext.peekInstance().setReady(false);
        events.clear();
        // While the app is not ready, the time-changed event is held. Nothing arrives within 1.5 s
        // of looper time, but it is queued by 2.1 s in total, which brackets the deferral between
        // those two bounds.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppHost.idleMain(Duration.ofMillis(1500));
        assertNull(events.poll());
        AppHost.idleMain(Duration.ofMillis(600));
        Pair<Integer, Bundle> deferred = events.poll();
        assertNotNull(deferred);
        assertEquals(11, (int) deferred.first);
        AthenaContext.peekInstance().setReady(true);
    }
}
