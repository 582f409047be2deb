/*
 * Starts the service and checks three paths of the always-alive config. A PelnoViaConfig Bundle is
 * published to OplusCommonConfig at start. A data-sync Bundle handed to the pelnovia observer sets
 * the restart service white list that dumpsys aam config prints. Local transact code 5 answers a
 * query for a package and uid.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.datasync.OplusDataSyncManager;
import com.oplus.util.OplusCommonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Job 6: the always-alive config is published at start, follows the data-sync lists and is
 * queried through the local service (code 5) and the aam dump.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class PelnoViaSysTest {

    @Test
    public void configIsPublishedSyncedAndQueried() throws Exception {
        SysHost.start();
        Bundle published = OplusCommonConfig.getInstance().getConfigInfo("PelnoViaConfig", 1);
        assertNotNull(published);

        Bundle sync = new Bundle();
        // The flag key marks this Bundle as an app startup manager list update; the white list
        // travels beside it.
        sync.putString("data_sync_flag_key", "app_startup_manager_list_flag");
        sync.putStringArrayList("restart_service_white_list",
                new ArrayList<>(Collections.singletonList("com.example.restart")));
        OplusDataSyncManager.getInstance().observers.get("pelnovia").onSysStateChanged(sync);
        assertTrue(SysHost.dumpsys("aam", "config").contains("restart_service_white_list: [com.example.restart]"));

        Bundle query = new Bundle();
        query.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        query.putString("pkgName", "com.example.restart");
        query.putInt("uid", 10180);
        Bundle result = new Bundle();
        // Code 5 needs the same interface token as the other local transact codes.
        SysHost.local().transact(5, query, result, 0);
        assertTrue(result.containsKey("result"));
        // The answer is present and false even for the package just placed on the restart white
        // list, so that list alone does not make it true.
        assertFalse(result.getBoolean("result"));
    }
}
