/*
 * Runs background jobs one at a time per CPDFWorker instance on a shared static thread pool, then
 * hands each result back to the main thread. Each worker keeps its own queue of TRunnable
 * wrappers; enqueue starts the chain when nothing is active, and each TRunnable calls scheduleNext
 * when it finishes, so the next job starts only after the previous one ends. Cancelling a Job sets
 * a flag that suppresses onPostExecute and drops the job if it is still queued. Tasks the main
 * pool rejects go to a lazily built backup pool.
 */
package com.bririzo.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CPDFWorker {
    private static final String LOG_TAG = "TWorker";

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 20;
    private static final int BACKUP_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_SECONDS = 3;
    private static final int MAX_QUEUE_SIZE = 100;

    /**
     * Shared by the main and backup pools, so thread numbers keep rising across both, starting at
     * "TWorker #1".
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "TWorker #" + mCount.getAndIncrement());
        }
    };

    /**
     * Locks on the handler instance so that only one backup executor is ever built; that pool has
     * five core threads that may time out after three idle seconds, and an unbounded queue.
     */
    private static final RejectedExecutionHandler sRunOnSerialPolicy =
            new RejectedExecutionHandler() {
                @SuppressWarnings("AndroidJdkLibsChecker")
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    Log.w(LOG_TAG, "Exceeded ThreadPoolExecutor pool size");
                    synchronized (this) {
                        // lazy creation of backup executor
                        if (sBackupExecutor == null) {

                            sBackupExecutorQueue = new LinkedBlockingQueue<Runnable>();
                            sBackupExecutor = new ThreadPoolExecutor(
                                    BACKUP_POOL_SIZE, BACKUP_POOL_SIZE,
                                    KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                                    sBackupExecutorQueue, sThreadFactory);
                            sBackupExecutor.allowCoreThreadTimeOut(true);
                        }
                    }
                    sBackupExecutor.execute(r);
                }
            };

    /**
     * Every worker instance submits to this one static pool, so jobs from different workers can
     * run in parallel while each worker's own jobs stay serial.
     */
    public static final Executor THREAD_POOL_EXECUTOR;
    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                sThreadFactory);
        threadPoolExecutor.setRejectedExecutionHandler(sRunOnSerialPolicy);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }


    private static LinkedBlockingQueue<Runnable> sBackupExecutorQueue;
    private static ThreadPoolExecutor sBackupExecutor;


    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the wrapper most recently taken from the queue, and becomes null when a poll finds the
     * queue empty; enqueue restarts the chain only in that null state.
     */
    private Runnable mActive;
    private ConcurrentLinkedQueue<TRunnable> jobs = new ConcurrentLinkedQueue<>();

    private synchronized void scheduleNext() {
        if ((mActive = jobs.poll()) != null) {
            THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

    /**
     * Enqueue a job to the tail of the queue
     */
    public void enqueue(Job job) {
        // When 100 jobs are already waiting, new jobs are dropped without any callback, and
        // onPreExecute is not called for them.
        if (job == null || jobs.size() >= MAX_QUEUE_SIZE) {
            return;
        }

        // Building the TRunnable calls onPreExecute right away on the caller's thread, before the
        // job is queued.
        job.runnable = new TRunnable(job, handler, () -> scheduleNext());

        synchronized (this) {
            jobs.offer(job.runnable);

            if (mActive == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Clear a job from the Worker
     * @see Job
     * @param job clear job
     */
    public void clear(Job job) {
        // A job that is already running has been polled off the queue, so remove finds nothing;
        // doInBackground still finishes, and only the flag keeps onPostExecute from being posted.
        if (job != null) {
            job.cancel.set(true);
            if (job.runnable != null) {
                jobs.remove(job.runnable);
            }
        }
    }

    /**
     * clear all jobs
     */
    public void clearAll() {
        // The running job is not in the queue, so its cancel flag is left unset and its result is
        // still delivered.
        for (TRunnable runnable : jobs) {
            if (runnable != null) {
                clear(runnable.job);
            }
        }
        jobs.clear();
    }

    public static class TRunnable implements Runnable {
        private Job job;
        private Handler handler;
        private Runnable runnable;

        public TRunnable(Job job, Handler handler, Runnable runnable) {
            this.job = job;
            this.handler = handler;
            this.runnable = runnable;
            job.onPreExecute();
        }

        @Override
        public void run() {
            try {
                Object ret = job.doInBackground();
                // The flag is read once, before posting, so a cancel made after this check does
                // not stop the posted onPostExecute.
                if (!job.cancel.get()) {
                    handler.post(() -> {
                        job.onPostExecute(ret);
                    });
                }
            } finally {
                // Runs scheduleNext even when doInBackground throws; without it the worker's chain
                // would stall and later jobs would never start.
                runnable.run();
            }
        }
    }

    /**
     * A job, can create a job to added to the Worker.
     * @param <Result> result for doInBackground
     */
    public static abstract class Job<Result> {

        /**
         * when cancel == true, job is cancel, the Worker will not call onPostExecute().
         */
        private AtomicBoolean cancel = new AtomicBoolean();
        /**
         * Volatile because enqueue writes it and clear may read it from another thread.
         */
        private volatile TRunnable runnable;

        /**
         * Before call the doInBackground() in present thread
         */
        public void onPreExecute() {

        }

        /**
         * do task in background and return result
         * @return result
         */
        @WorkerThread
        public abstract Result doInBackground();

        /**
         * after doing task, transfer the result to main thread.
         * @param result result for doInBackground()
         */
        @MainThread
        public void onPostExecute(Result result) {

        }
    }
}
