/*
 * Process-wide holder of three executors: one that posts work to the Android main thread, a
 * single-thread executor that runs tasks one at a time in submission order, and a three-thread
 * scheduled pool. getInstance creates the holder lazily on the first call and returns that same
 * instance afterwards.
 */
package com.syrirex.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPools {
    /**
     * Created on the first getInstance call.
     */
    private static ThreadPools instance;

    private final MainThreadExecutor mainExecutor;

    private final Executor workExecutor;

    /**
     * Public, so callers schedule delayed or periodic work directly on its three threads.
     */
    public final ScheduledExecutorService scheduler;

    private ThreadPools(MainThreadExecutor mainExecutor, Executor workExecutor, ScheduledExecutorService scheduler) {
        this.mainExecutor = mainExecutor;
        this.workExecutor = workExecutor;
        this.scheduler = scheduler;
    }

    private ThreadPools() {
        this(new MainThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newScheduledThreadPool(3));
    }

    public static ThreadPools getInstance() {
        // The second null check under the class lock stops two threads that both saw null from
        // each building an instance.
        if (instance == null) {
            synchronized (ThreadPools.class) {
                if (instance == null) {
                    instance = new ThreadPools();
                }
            }
        }

        return instance;
    }

    // Runs submitted tasks on the main (UI) thread.
    final static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so posted runnables run on the main thread whatever thread
         * calls execute.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        private MainThreadExecutor() {}

        @Override
        public final void execute(Runnable runnable) {
            // post queues the runnable and returns at once; it is not run inline, even when called
            // from the main thread.
            handler.post(runnable);
        }
    }
}
