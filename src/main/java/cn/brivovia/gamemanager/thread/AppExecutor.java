/*
 * Offers static entry points for running work on a shared worker pool, on a two-thread scheduled
 * pool, or on the main thread through a Handler. Each is created on first use.
 */
package cn.brivovia.gamemanager.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes tasks
 *
 */
public class AppExecutor {

    private static ExecutorService workerPool = null;
    private static ScheduledThreadPoolExecutor delayedPool = null;
    private static Handler mainHandler = null;

    /**
     * run task on worker thread pool
     */
    public static void runOnWorker(Runnable runnable) {
        ensureWorkerPool();
        workerPool.execute(runnable);
    }

    /**
     * run task on delayed thread pool.
     */
    public static void runDelayed(long delay, Runnable task) {
        ensureScheduledPool();
        // The delay is in milliseconds.
        delayedPool.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public static void postToMainDelayed(long delay, Runnable runnable) {
        ensureMainHandler();
        // The delay is in milliseconds, and the runnable runs on the main Looper's thread.
        mainHandler.postDelayed(runnable, delay);
    }

    public static void postToMain(Runnable runnable) {
        ensureMainHandler();
        mainHandler.post(runnable);
    }

    private static void ensureMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static void ensureWorkerPool() {
        if (workerPool == null) {
            // Because the LinkedBlockingQueue is unbounded, tasks beyond the 5 core threads wait
            // in the queue rather than starting new threads. The maximum of 10 and the 60-second
            // keep-alive for extra threads therefore never take effect.
            workerPool = new ThreadPoolExecutor(5, // core
                    // pool
                    // size
                    10, // max pool size
                    60L, // keep alive
                    TimeUnit.SECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory());
        }
    }

    private static void ensureScheduledPool() {
        if (delayedPool == null) {
            // Two core threads run all delayed tasks; a slow task delays the others.
            delayedPool = new ScheduledThreadPoolExecutor(2);
        }
    }
}
