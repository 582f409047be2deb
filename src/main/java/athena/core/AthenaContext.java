/*
 * Process-wide singleton that holds a Context, caches system services on first request, reads
 * named array, bool and string resources from the com.oplus.athena package, and keeps a config
 * Bundle. The constructor fixes the light-kill flag and the version bit flags and starts
 * OplusTrack, so these are settled before any getter runs. The config is null until setConfig or
 * refreshConfig stores one, and until then the config getters answer null or false. The ready flag
 * is only stored here, written by setReady and read by isReady.
 */
package athena.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.OplusPackageManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.text.TextUtils;

import com.oplus.ota.OplusSystemUpdateInfo;
import com.oplus.statistics.OplusTrack;

import app.clear.ClearConfigHelper;
import app.feature.AppFeatureUtils;
import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import memory.MemoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AthenaContext {

    @SuppressLint("StaticFieldLeak")
    private static volatile AthenaContext instance = null;

    /**
     * Bit flags combined into flags: 1 basic, 2 pre, 4 confidential; basic is set only when
     * neither of the others is.
     */
    private static final int FLAG_BASIC_VERSION       = 0x1;
    private static final int FLAG_PRE_VERSION         = 0x1 << 1;
    private static final int FLAG_CONFIDENTIAL_VERSION = 0x1 << 2;

    /**
     * AtomicBoolean so a value written by setReady on one thread is seen by isReady on another.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    private final boolean lowMemoryDevice;
    private int flags = 0;
    private UserManager userManager;
    private final Context context;
    private AlarmManager alarmManager;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private PowerManager powerManager;

    private Bundle configBundle;

    private AthenaContext(Context context) {
        this.context = context;
        lowMemoryDevice = AppFeatureUtils.isLightOsKillEnabled(context);
        loadVersionFlags();
        // OplusTrack is initialized once, since the private constructor runs only when getInstance
        // first builds the singleton.
        OplusTrack.init(context);
    }

    /**
     * For an OTA version such as "ABCPRE_1", split on "_" gives "ABCPRE", which ends with PRE and
     * sets the pre bit; with the confidential property also true, flags becomes 2 | 4 = 6 and the
     * basic bit stays off.
     */
    private void loadVersionFlags() {
        try {
            boolean confidential = NativeMethodWrapper.getBooleanSystemProperty("persist.version.confidential", false);
            String otaVersion = CommonUtils.getOtaVersion();
            boolean isPreVersion = false;
            if (!TextUtils.isEmpty(otaVersion)) {
                String[] otaSplit = otaVersion.split("_");
                if (otaSplit[0].endsWith("PRE")) {
                    isPreVersion = true;
                }
            }
            if (confidential) {
                flags |= FLAG_CONFIDENTIAL_VERSION;
            }
            if (isPreVersion) {
                flags |= FLAG_PRE_VERSION;
            }
            if (flags == 0) {
                // default is basic version
                flags |= FLAG_BASIC_VERSION;
            }
        } catch (Exception e) {
            // An exception lands here with only the bits set so far; if it comes before the basic
            // default, flags can stay 0 and both isPreVersion and isBasicVersion report false.
            Logger.errorThrowable("AthenaContext", "check version error: ", e);
        }

    }

    /**
     * @return the singleton instance, but may be null
     */
    public static AthenaContext peekInstance() {
        return instance;
    }

    /**
     * The first caller's context is kept; later calls ignore their argument and return the stored
     * instance.
     */
    public static AthenaContext getInstance(Context context) {
        if (instance == null) {
            synchronized (AthenaContext.class) {
                if (instance == null) {
                    instance = new AthenaContext(context);
                }
            }
        }

        return instance;
    }

    /**
     * The service is looked up on the first call and cached in the field; the other service
     * getters below follow the same pattern.
     */
    public ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        return activityManager;
    }

    public AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }
    /**
     *  Get a string array resources
     * @param name plugin resource array name in athena
     * @return  string list
     */
    public List<String> getPluginArray(String name) {
        if (TextUtils.isEmpty(name)) {
            Logger.warn("AthenaContext", "plugin name is null");
            return new ArrayList<>();
        }
        Context context = getContext();
        if (context == null) {
            Logger.warn("AthenaContext", "plugin context is null");
            return new ArrayList<>();
        }
        // Outside the main process plugin resources are never read, and the result is empty.
        if (ProcessInfoTracker.isNotMainProcess(context)) {
            return new ArrayList<>();
        }
        // getIdentifier returns 0 when no resource of that name and type exists in that package,
        // which the next check turns into an empty result.
        int id = context.getResources().getIdentifier(name,"array", "com.oplus.athena");
        if (id == 0) {
            Logger.warn("AthenaContext","not exist " + name + " in plugin context");
            return new ArrayList<>();
        }
        String[] spArray = context.getResources().getStringArray(id);
        if (CollectionUtils.isEmptyArray(spArray)) {
            Logger.warn("AthenaContext",name + " is empty in plugin context");
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size view over the resource array, so unlike the empty
        // ArrayList returned above, adding to or removing from this result throws
        // UnsupportedOperationException.
        return Arrays.asList(spArray);
    }
    /**
     * Get a bool resources
     * @param name plugin resource bool name in athena
     * @return  bool result
     */
    public boolean getPluginBoolean(String name) {
        if (TextUtils.isEmpty(name)) {
            Logger.warn("AthenaContext", "plugin name is null");
            return false;
        }
        Context context = getContext();
        if (context == null) {
            Logger.warn("AthenaContext", "plugin context is null");
            return false;
        }
        if (ProcessInfoTracker.isNotMainProcess(context)) {
            return false;
        }
        int id = context.getResources().getIdentifier(name,"bool", "com.oplus.athena");
        if (id == 0) {
            Logger.warn("AthenaContext","not exist " + name + " in plugin context");
            return false;
        }

        return context.getResources().getBoolean(id);
    }

    public Bundle getConfigCopy() {
        if(configBundle == null){
            return null;
        }
        // Copying the bundle's mappings means keys put into or removed from the returned bundle do
        // not reach the stored config.
        return new Bundle(configBundle);
    }

    public Context getContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        return packageManager;
    }

    public PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        return powerManager;
    }

    public String getQetestName(){
        if(configBundle != null) {
            // Null when the key is absent or when refreshConfig stored a null name.
            return configBundle.getString("qetest_name");
        }
        return null;
    }

    public UserManager getUserManager() {
        if (userManager == null) {
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }

        return userManager;
    }

    /**
     *  Get a string resources
     * @param name plugin resource string name in athena
     * @return  string
     */
    public String getPluginString(String name) {
        if (TextUtils.isEmpty(name)) {
            Logger.warn("AthenaContext", "plugin name is null");
            return null;
        }
        Context context = getContext();
        if (context == null) {
            Logger.warn("AthenaContext", "plugin context is null");
            return null;
        }
        if (ProcessInfoTracker.isNotMainProcess(context)) {
            return null;
        }
        int id = context.getResources().getIdentifier(name,"string", "com.oplus.athena");
        if (id == 0) {
            Logger.warn("AthenaContext","not exist " + name + " in plugin context");
            return null;
        }

        return context.getResources().getString(id);
    }

    public boolean isReady() {
        return ready.get();
    }

    /**
     * With the default threshold of 4, a 4 GB device counts as low memory and a 6 GB one does not
     * unless the light-kill flag is set; both the RAM size and the threshold are read on each
     * call.
     */
    public boolean isLowMemory() {
        // True on a light-kill device, or when the RAM size is at or below the stored threshold,
        // 4 by default.
        return lowMemoryDevice || (MemoryUtil.getRamSizeGb() <= ClearConfigHelper.getInstance().getPrefInt("memory_configuration_distinction", 4));
    }

    /**
     * Uses the context passed in, not the stored one. True only when the update type is 1 and
     * isUpdateSucc reports success; any exception thrown while reading the info gives false.
     */
    public boolean isOtaVersion(Context context) {
        try {
            OplusPackageManager pm = OplusPackageManager.getOplusPackageManager(context);
            OplusSystemUpdateInfo info = pm.getSystemUpdateInfo();
            boolean otaUpgradeFlag = info.getUpdateType() == 1 && info.isUpdateSucc();
            return otaUpgradeFlag;
        } catch (Exception e) {
             Logger.errorThrowable("AthenaContext", "isOTAVersion occur to error",e);
            return false;
        }
    }

    public boolean isPeculiarKillPolicy(){
        if(configBundle != null){
            return  configBundle.getBoolean("peculiar_kill_policy", false);
        }

        return  false;
    }

    /**
     * With flags 6 (pre plus confidential) this is true and isBasicVersion is false.
     */
    public boolean isPreVersion() {
        return (flags & FLAG_PRE_VERSION) != 0;
    }

    public boolean isBasicVersion() {
        return (flags & FLAG_BASIC_VERSION) != 0;
    }

    /**
     * Replaces the bundle with values read from plugin resources. Outside the main process those
     * reads give null and false, so the config is cleared to defaults.
     */
    public void refreshConfig(){
        // A fresh bundle replaces the old reference, so a bundle given to setConfig is dropped and
        // copies handed out earlier keep their old values.
        configBundle = new Bundle();
        String qetestName = getPluginString("qetest_name");
        // When the resource is missing the value stored is null, so getQetestName then returns
        // null.
        configBundle.putString("qetest_name", qetestName);

        boolean hasPeculiarKillPolicy = getPluginBoolean("peculiar_kill_policy");
        configBundle.putBoolean("peculiar_kill_policy",hasPeculiarKillPolicy);

        Logger.debugAssert("AthenaContext", "updated config info, and peculiar kill policy " + hasPeculiarKillPolicy);
    }

    /**
     * Keeps the caller's bundle by reference, so later edits the caller makes to it show up in the
     * getters; a null argument leaves the current config in place and returns false.
     */
    public boolean setConfig(Bundle config){
        if (config == null) {
            Logger.warn("AthenaContext", "config is null");
            return false;
        }
        configBundle = config;
        return true;
    }

    public void setReady(boolean b) {
        ready.set(b);
    }
}
