package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

/**
 * A job that runs its handler at the start of every minute, also when the app is not open. The
 * handler lives in memory only, so the app registers it again at each process start (schedule).
 */
public abstract class SJobServiceBase extends JobService {
    private static final boolean DEBUG = false;
    private static final String TAG = "SJobServiceBase";

    public interface EventHandler {
        void onJob(Context context);
    }

    private static final SparseArray<EventHandler> sHandlers = new SparseArray<>();

    /**
     * Keeps eventHandler for jobId and schedules the job unless it is already pending.
     */
    public static boolean schedule(Context context, int jobId, Class<?> serviceClass, EventHandler eventHandler) {
        sHandlers.put(jobId, eventHandler);
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo info : js.getAllPendingJobs()) {
            if (info.getId() == jobId) return true;
        }
        return scheduleNext(context, jobId, serviceClass);
    }

    private static boolean scheduleNext(Context context, int jobId, Class<?> serviceClass) {
        long delay = 60000 - System.currentTimeMillis() % 60000;
        JobInfo info = new JobInfo.Builder(jobId, new ComponentName(context, serviceClass))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay + 60000)
                .setPersisted(true)
                .build();
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return js.schedule(info) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final int jobId = params.getJobId();
        log("onStartJob: " + jobId);
        EventHandler handler = sHandlers.get(jobId);
        if (handler != null) {
            handler.onJob(this);
        }
        // Scheduled once this run has ended: scheduling a running job's id would stop it.
        final Context context = getApplicationContext();
        final Class<?> serviceClass = getClass();
        new Handler(Looper.getMainLooper()).post(() -> scheduleNext(context, jobId, serviceClass));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
