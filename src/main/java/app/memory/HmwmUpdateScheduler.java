/*
 * Decides when the server memory-score update runs and schedules the next run through
 * JobScheduler. handleScheduleUpdate starts HmwmDataManager.HmwmUpdateTask only once a configured
 * period since first boot has passed and the feature flag is on, and then always schedules the
 * next job. That job requires charging, waits at least the configured begin minutes, and is forced
 * by a random deadline drawn from the begin-to-end minute range.
 */
package app.memory;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import app.clear.ClearConfigHelper;
import app.clear.MemConfig;
import app.memory3.BootTimeSchedule;
import app.util.CommonUtils;
import app.util2.Logger;

import athena.core.AthenaContext;

import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.remote.EmHmwmUpdateJobService;

import java.util.Random;

public class HmwmUpdateScheduler {
    // Random deadline in minutes plus up to one minute of random seconds.
    private static long randomDelayMillis() {
        // Adds 0 to 59 random seconds; for example, 1500 minutes and 37 seconds give 90,000,000 +
        // 37,000 = 90,037,000 ms.
        Random random = new Random();
        return randomDeadlineMinutes() * 60000L + random.nextInt(60) * 1000L;
    }

    public static String getServerUrl() {
        String url = AthenaContext.peekInstance().getPluginString("hmwm_server_url");
        // Without the plugin string, the config setting of the same name gives the server.
        if (url == null) {
            url = MemConfig.getInstance().getPrefString("hmwm_server_url", null);
        }
        return url != null && url.startsWith("https://") ? url + "/mem/appMemQuantile" : null;
    }

    private static int randomDeadlineMinutes() {
        int beginMinutes = MemConfig.getInstance().getPrefInt("em_update_hmwm_deadline_random_begin_minutes", 1440);
        int endMinutes = MemConfig.getInstance().getPrefInt("em_update_hmwm_deadline_random_end_minutes", 1800);
        // A begin value not below end would make nextInt's bound zero or negative, which throws
        // IllegalArgumentException, so the fixed 1440 minutes is used instead.
        if (beginMinutes >= endMinutes) {
            Logger.warn("EmMem", "wrong parameter for random minute! end minute " + endMinutes + " must be bigger than start minute " + beginMinutes);
            return 1440;
        } else {
            // With the defaults the result falls in 1440 to 1799 minutes, roughly 24 to 30 hours.
            return (new Random()).nextInt(endMinutes - beginMinutes) + beginMinutes;
        }
    }

    public static void handleScheduleUpdate(Context context) {
        Logger.debugAssert("Em", "handleScheduleUpdateHmwmJob()");
        if (isFirstBootRestrictPassed()) {
            if (ClearConfigHelper.getInstance().getPrefBoolean("em_web_hmwm_enable", true)) {
                (new HmwmDataManager.HmwmUpdateTask()).execute(new Void[0]);
            } else {
                Logger.debugAssert("Em", "em web hmwm feature disabled");
            }
        } else {
            Logger.debugAssert("Em", "in first boot restrict time, skip update this time");
        }

        // The next job is scheduled whether or not this update ran.
        scheduleNextUpdateJob(context);
    }

    public static void handleTimeSet() {
        Logger.debugAssert("Em", "handle time-set");
        // Only calls getFirstBootTime; its return value is not used here.
        BootTimeSchedule.getFirstBootTime();
    }

    public static boolean isFirstBootRestrictPassed() {
        boolean defaultValue = false;
        long firstBootTime = BootTimeSchedule.getFirstBootTime();
        boolean passed = defaultValue;
        // A first boot time of 0 leaves the result false. The default 1680 minutes is 100,800,000
        // ms, so the update is allowed 28 hours after first boot.
        if (firstBootTime != 0L) {
            int restrictMinutes = MemConfig.getInstance().getPrefInt("em_update_hmwm_restrict_minutes", 1680);
            long elapsed = System.currentTimeMillis() - firstBootTime;
            passed = defaultValue;
            if (elapsed >= restrictMinutes * 60000L) {
                passed = true;
            }

            Logger.debugAssert("Em", "first boot: " + CommonUtils.formatTimeEnUs("yyyy/MM/dd HH:mm:ss", firstBootTime) + ", current: " + CommonUtils.formatTimeEnUs("yyyy/MM/dd HH:mm:ss", System.currentTimeMillis()) + ", restrict: " + restrictMinutes + "min, trigger=" + passed);
        }

        return passed;
    }

    public static void scheduleNextUpdateJob(Context context) {
        try {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
            if (jobScheduler == null) {
                return;
            }

            // When the monitor is not running, any pending job with this id is cancelled and
            // nothing new is scheduled.
            if (!EmActionManager.getInstance().isMonitorRunning()) {
                jobScheduler.cancel(202005116);
                Logger.info("Em", "mem monitor is unavailable, so cancel job");
                return;
            }

            // With the default 1440 minutes, the minimum latency is 86,400,000 ms, one day.
            long minLatency = MemConfig.getInstance().getPrefInt("em_update_hmwm_deadline_random_begin_minutes", 1440) * 60000L;
            long deadline = randomDelayMillis();
            ComponentName componentName = new ComponentName(context.getPackageName(), EmHmwmUpdateJobService.class.getName());
            // Scheduling with the same job id replaces a pending job with that id, so only one
            // update job is queued at a time.
            jobScheduler.schedule((new JobInfo.Builder(202005116, componentName)).setRequiresCharging(true).setMinimumLatency(minLatency).setOverrideDeadline(deadline).build());
            Logger.debugAssert("Em", "set next hmwm update job done");
        } catch (Exception e) {
            Logger.error("Em", "schedule next hmwm update job get error=" + e);
        }

    }
}
