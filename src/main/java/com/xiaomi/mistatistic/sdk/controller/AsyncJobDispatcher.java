package com.xiaomi.mistatistic.sdk.controller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs jobs one after another on a single background thread, in the order they were added.
 */
public class AsyncJobDispatcher {

    public interface AsyncJob {
        void execute();
    }

    private static AsyncJobDispatcher sLocalDispatcher;

    private final Logger mLogger = new Logger();
    private final ExecutorService mExecutor;

    private AsyncJobDispatcher(final String threadName) {
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                // The host process may end while jobs still wait.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * The dispatcher of local storage work: recording, uploading, the device id.
     */
    public static synchronized AsyncJobDispatcher getLocalDispatcher() {
        if (sLocalDispatcher == null) {
            sLocalDispatcher = new AsyncJobDispatcher("mistat_local");
        }
        return sLocalDispatcher;
    }

    /**
     * A job that throws is logged, and the next job still runs.
     */
    public void addJob(final AsyncJob job) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    job.execute();
                } catch (RuntimeException e) {
                    mLogger.e("job " + job + " failed", e);
                }
            }
        });
    }
}
