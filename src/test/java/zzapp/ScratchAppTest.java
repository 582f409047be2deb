package zzapp;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchAppTest {
    @Test
    public void scratch() throws Exception {
        HandlerThread t = new HandlerThread("x");
        t.start();
        Handler h = new Handler(t.getLooper());
        final Throwable[] err = new Throwable[1];
        h.post(() -> {
            err[0] = new RuntimeException("ran");
            try {
                Toast.makeText(RuntimeEnvironment.getApplication(), "hello", Toast.LENGTH_SHORT).show();
                System.out.println("in bg count=" + ShadowToast.shownToastCount() + " latest=" + ShadowToast.getTextOfLatestToast());
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        Thread.sleep(500);
        System.out.println("before idle count=" + ShadowToast.shownToastCount() + " err=" + err[0]);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("after idle count=" + ShadowToast.shownToastCount() + " latest=" + ShadowToast.getTextOfLatestToast());
        Toast.makeText(RuntimeEnvironment.getApplication(), "main", Toast.LENGTH_SHORT).show();
        System.out.println("latest=" + ShadowToast.getTextOfLatestToast());
        System.out.println("count=" + ShadowToast.shownToastCount() + " err=" + err[0]);
        if (err[0] != null) err[0].printStackTrace(System.out);
    }
}
