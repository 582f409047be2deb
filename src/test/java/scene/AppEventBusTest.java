/*
 * Checks that AppEventBus delivers a scene only to the callbacks registered for that scene number,
 * and that unregistering one scene number stops its delivery.
 */
package scene;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import app.listener.ActionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventBusTest {
    @Test
    public void sceneReachesOnlyTheCallbacksRegisteredForIt() {
        List<String> got = new ArrayList<>();
        // Only first reads "pkg" from the args, so second can be notified with null args.
        ActionCallback first = (scene, args) -> got.add("first " + scene + " " + args.getString("pkg"));
        ActionCallback second = (scene, args) -> got.add("second " + scene);
        AppEventBus bus = AppEventBus.getInstance();
        bus.register(first, 9101);
        bus.registerAll(second, Arrays.asList(9102, 9103));
        // The expected list shows second getting neither 9101 nor 9104, so registering under -1
        // does not make it receive every scene.
        bus.register(second, -1);

        Bundle args = new Bundle();
        args.putString("pkg", "com.example.app");
        bus.notifyScene(9101, args);
        bus.notifyScene(9103, null);
        // No callback is registered for 9104, so nothing is added.
        bus.notifyScene(9104, null);
        bus.unregister(second, 9103);
        // After unregistering from 9103, second gets nothing, which is why 9103 appears only once
        // in the expected list.
        bus.notifyScene(9103, null);

        assertEquals(Arrays.asList("first 9101 com.example.app", "second 9103"), got);
    }
}
