package com.oplus.athena.client.action.em.remote;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.memory.HmwmUpdateScheduler;
import app.util2.Logger;

/**
 * The periodic job (id 202005116) that HmwmUpdateScheduler schedules: it starts the watermark
 * update from the server and schedules the next run. The update runs in its own task, so the job
 * itself is done when this returns.
 */
public class EmHmwmUpdateJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debugAssert("Em", "hmwm update job start, id=" + params.getJobId());
        HmwmUpdateScheduler.handleScheduleUpdate(this);
        // Returning false marks the job finished at once. The update goes on without holding the
        // job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the system does not reschedule a stopped run.
        return false;
    }
}
