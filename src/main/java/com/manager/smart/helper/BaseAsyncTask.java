/*
 * Runs doInBackground once on a worker thread and hands progress, the result or cancellation to
 * the main thread through one shared, lazily created Handler. executeOn is the only entry point: a
 * started flag rejects a second run, onPreExecute runs on the caller's thread, and the work goes
 * to the chosen pool wrapped in a FutureTask. Four atomic flags coordinate the worker, the
 * FutureTask's done() hook and cancel(), so exactly one of onPostExecute, onCancelled or a
 * rethrown error reaches the main thread.
 */
package com.manager.smart.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background task in the manner of AsyncTask; the priority picks the worker pool and its thread
 * priority. A task runs once.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    /**
     * Each constant owns a fixed pool of four threads with an unbounded queue, and even core
     * threads exit after 30 idle seconds. With NORM_PRIORITY at 5, NORMAL runs at 3, HIGH at 5 and
     * HIGHER at 6.
     */
    public enum Priority {
        NORMAL(Thread.NORM_PRIORITY - 2),
        HIGH(Thread.NORM_PRIORITY),
        HIGHER(Thread.NORM_PRIORITY + 1);

        final int threadPriority;
        final ExecutorService pool;

        Priority(int threadPriority) {
            this.threadPriority = threadPriority;
            ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), threadFactory(name().toLowerCase(), threadPriority));
            executor.allowCoreThreadTimeOut(true);
            this.pool = executor;
        }
    }

    /**
     * Every task started with executeSerial shares this single thread, so those tasks run one
     * after another in submission order.
     */
    private static final ExecutorService SERIAL =
            Executors.newSingleThreadExecutor(threadFactory("serial", Thread.NORM_PRIORITY - 1));
    /**
     * A cached pool starts a new thread whenever none is idle, so executeParallel never waits
     * behind other tasks.
     */
    private static final ExecutorService PARALLEL =
            Executors.newCachedThreadPool(threadFactory("parallel", Thread.NORM_PRIORITY));

    private static Handler mainHandler;

    private final Priority priority;
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final AtomicBoolean resultPosted = new AtomicBoolean();
    private volatile FutureTask<Result> future;

    public BaseAsyncTask(Priority priority) {
        this.priority = priority == null ? Priority.NORMAL : priority;
    }

    static ThreadFactory threadFactory(final String name, final int threadPriority) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads get names such as task-normal-1 and are daemon threads, so an idle pool
                // never keeps the process alive.
                Thread t = new Thread(r, "task-" + name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(threadPriority);
                return t;
            }
        };
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOn(priority.pool, params);
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOn(SERIAL, params);
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOn(PARALLEL, params);
    }

    private BaseAsyncTask<Params, Progress, Result> executeOn(ExecutorService executor, final Params[] params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("the task has already been started");
        }
        onPreExecute();
        final int threadPriority = priority.threadPriority;
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                taskInvoked.set(true);
                // The serial and parallel pools create threads at their own priority and reuse
                // them, so the task's priority is set again on every run.
                Thread.currentThread().setPriority(threadPriority);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (final RuntimeException | Error e) {
                    if (!isCancelled()) {
                        // As with AsyncTask, a failure in the background crashes on the main thread.
                        resultPosted.set(true);
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                throw new RuntimeException("An error occurred while executing doInBackground()", e);
                            }
                        });
                        return null;
                    }
                }
                // If doInBackground threw after cancel(), the error is dropped and result stays
                // null, so the main thread gets onCancelled(null).
                postResult(result);
                return result;
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before its worker started still ends with onCancelled.
                if (!taskInvoked.get()) {
                    // The worker posts for itself whenever call() ran, so this covers only a
                    // FutureTask cancelled while still queued.
                    postResult(null);
                }
            }
        };
        executor.execute(future);
        return this;
    }

    private void postResult(final Result result) {
        // Both the worker and done() can reach this point, and the compare-and-set lets only the
        // first of them post.
        if (!resultPosted.compareAndSet(false, true)) {
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked at delivery time on the main thread, so a cancel() that
                // lands after the work finished still turns the result into onCancelled.
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    /** Interrupts the worker; onCancelled(Result) runs instead of onPostExecute. */
    public boolean cancel() {
        // A second call returns false. Before execute only the flag is set, and the work still
        // runs later but ends in onCancelled.
        if (!cancelled.compareAndSet(false, true)) {
            return false;
        }
        FutureTask<Result> f = future;
        if (f != null) {
            // Passing true interrupts the worker thread if doInBackground is already running.
            f.cancel(true);
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // This check skips the post, and the main thread checks again because cancel() may happen
        // while the post is queued.
        if (isCancelled()) {
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    /** Result is null if the work never ran. */
    protected void onCancelled(Result result) {
        // By default this chains to the no-argument version, so a subclass may override either
        // one.
        onCancelled();
    }

    protected void onCancelled() {
    }
}
