/*
 * Stand-in for the support library's AsyncTaskLoader (obfuscated android.supports.v4.b.a_2):
 * forceLoad runs d() (loadInBackground) on a worker thread and delivers its result on the main thread.
 */
package android.supports.v4.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class a_2<D> extends f_2<D> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Only the result of the latest load is delivered. */
    private int generation;

    public a_2(Context context) {
        super(context);
    }

    public abstract D d();

    @Override
    void onForceLoad() {
        final int load = ++generation;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final D result = d();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == generation) {
                            deliverResult(result);
                        }
                    }
                });
            }
        });
    }
}
