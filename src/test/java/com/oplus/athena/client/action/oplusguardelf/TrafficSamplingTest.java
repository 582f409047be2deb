/*
 * Replaces the netstats service with a proxy that reports wifi receive bytes from BYTES, then
 * starts guard-elf on wifi so that its screen-off sample is written. Both uids' byte counts are
 * then raised and the main looper is moved on three minutes. The alarm force-stop list that
 * follows leaves the fast-growing app alone, stops the other, and stores the exempt package in
 * network_applist.xml.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkInfo;
import android.net.NetworkStats;
import android.os.Binder;
import android.os.ServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 5: screen off samples each uid's wifi bytes (the host's netstats); three minutes later the
 * force-stop list leaves the app above the speed threshold (10 KB/s) alone as downloading and
 * stops the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class},
        instrumentedPackages = "com.oplus.athena.client.action.oplusguardelf")
public class TrafficSamplingTest {
    /** Wifi bytes so far per uid, as the host's network stats service answers them. */
    static final Map<Integer, Long> BYTES = new ConcurrentHashMap<>();

    @Test
    public void downloadingAppIsLeftAloneAndTheOtherStopped() throws Exception {
        // Both the active network and the wifi slot are set to a connected wifi before start, so
        // the first sample is taken on wifi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Registered before start so that guard-elf reaches this netstats when it samples at
        // screen off.
        ServiceManager.addService("netstats", netstats());
        // Both uids start at zero for the baseline sample; the packages are installed only
        // afterwards.
        BYTES.put(10231, 0L);
        BYTES.put(10232, 0L);
        GuardElfHost.start();
        File sample = new File(GuardElfHost.app.getFilesDir(), "oplus_settings/0/battery/network_local_data.xml");
        // A non-empty file shows the baseline was stored before the counts change.
        assertTrue(GuardElfHost.until(() -> sample.length() > 0));

        GuardElfHost.install("com.example.download", 10231, 4231);
        GuardElfHost.install("com.example.idle", 10232, 4232);
        // The growth decides the case over the 180 s span. 20 << 20 = 20,971,520 bytes comes to
        // about 114 KB/s, above the 10 KB/s threshold, while 100 << 10 = 102,400 bytes comes to
        // about 0.56 KB/s, below it.
        BYTES.put(10231, 20L << 20);
        BYTES.put(10232, 100L << 10);
        // Moves the looper's clock on three minutes, the span the rate is taken over.
        AppHost.idleMain(Duration.ofMinutes(3));
        GuardElfHost.powerDump = "AudioState:Silence\n";
        GuardElfHost.forceStopList("alarm", "com.example.download", "com.example.idle");
        assertNotNull(GuardElfHost.killRequest("com.example.idle"));
        assertEquals(0, GuardElfHost.killRequests("com.example.download"));
        // The downloader, and only it, is written to the network app list in the same store.
        assertEquals("[com.example.download]",
                OplusSettingsXmlStore.getInstance().readStringListFile("battery", "network_applist.xml").toString());
    }

    // Builds a Binder whose local interface is an INetworkStatsService proxy. openSession returns
    // the session proxy, asBinder returns this binder, and any other call returns null.
    private static Binder netstats() {
        Binder binder = new Binder();
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                INetworkStatsSession.class.getClassLoader(), new Class<?>[]{INetworkStatsSession.class},
                (proxy, method, args) -> {
                    // Only getSummaryForAllUid answers with data; other session calls get null,
                    // except asBinder, which gets the binder.
                    if (!method.getName().equals("getSummaryForAllUid")) {
                        return method.getName().equals("asBinder") ? binder : null;
                    }
                    // Rebuilt at each call from the current BYTES values, so later puts show up in
                    // the next sample. Each entry is on wlan0 with the count as received bytes and
                    // every other field set to zero.
                    NetworkStats stats = new NetworkStats(0, BYTES.size());
                    BYTES.forEach((uid, rx) -> stats.insertEntry("wlan0", uid, 0, 0, rx, 0, 0, 0, 0));
                    return stats;
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                INetworkStatsService.class.getClassLoader(), new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().equals("openSession") ? session
                        : method.getName().equals("asBinder") ? binder : null);
        // attachInterface makes queryLocalInterface return the proxy, so a stub's asInterface uses
        // it directly rather than a transaction.
        binder.attachInterface(service, INetworkStatsService.class.getName());
        return binder;
    }
}
