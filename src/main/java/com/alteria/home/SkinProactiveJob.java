/*
 * Runs due proactive-message profiles as a JobScheduler job, off the main thread. onStartJob
 * passes a fresh ServiceState to ProactiveScheduler.runDueProfiles on the shared executor and
 * returns true, which keeps the job active until the completion callback calls jobFinished.
 * onStopJob marks that same state as stopped and cancels its client, if there is one.
 */
package com.alteria.home;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * JobScheduler 任务：在后台线程执行到期的主动消息排期。
 */
public class SkinProactiveJob extends JobService {
    public static final int STATE_IDLE = 0;
    public ServiceState currentTask;

    @Override
    public final boolean onStartJob(JobParameters params) {
        final ServiceState state = new ServiceState();
        currentTask = state;
        // jobFinished with false tells the system this run is complete and needs no retry.
        ProactiveScheduler.executor.execute(() ->
                ProactiveScheduler.runDueProfiles(this, state, () -> jobFinished(params, false))
        );
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        ServiceState state = currentTask;
        if (state != null) {
            state.stopped = true;
            if (state.client != null) state.client.cancel();
        }
        // Returning true asks JobScheduler to reschedule the interrupted job.
        return true;
    }
}
