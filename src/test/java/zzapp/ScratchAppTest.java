package zzapp;

import android.os.Handler;
import android.os.Looper;

import app.clear.MemConfig;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;
import app.process.ProcessInfoTracker;
import athena.core.AthenaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchAppTest {
    @Test
    public void scratch() {
        ShadowLog.stream = System.out;
        System.out.println("compat=" + ProcessInfoTracker.isCompatMode(RuntimeEnvironment.getApplication()));
        System.out.println("ctx=" + AthenaContext.peekInstance());
        StartupFilterManager.getInstance().init(new Handler(Looper.getMainLooper()));
        System.out.println("map=" + MemConfig.getInstance().getStringMapInto("em_mem_default_threshold_map_for_ram", new android.util.ArrayMap<>()));
    }
}
