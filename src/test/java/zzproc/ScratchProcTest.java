package zzproc;

import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchProcTest {
    @Test
    public void probe() throws Exception {
        java.lang.Process child = new ProcessBuilder("sleep", "20").start();
        int pid = (int) child.pid();
        System.out.println("PROBE leader(" + pid + ")=" + Process.getThreadGroupLeader(pid) + " myPid=" + Process.myPid());
        child.destroy();
    }
}
