/*
 * Stand-in for the support library's Loader (obfuscated android.supports.v4.b.f_2). Started by the
 * LoaderManager stand-in x, it hands each result to that manager's callbacks.
 */
package android.supports.v4.b;

import android.content.Context;
import android.supports.v4.a.x;

public class f_2<D> {

    private final Context context;
    private x.a_2<D> callbacks;

    public f_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context m() {
        return context;
    }

    /** onStartLoading. */
    protected void i() {
    }

    public void t() {
        onForceLoad();
    }

    void onForceLoad() {
    }

    /** Called by x: registers the callbacks and starts loading. */
    public void start(x.a_2<D> callbacks) {
        this.callbacks = callbacks;
        i();
    }

    /** Called by x: no result is delivered any more. */
    public void abandon() {
        callbacks = null;
    }

    /** deliverResult, on the main thread. */
    void deliverResult(D data) {
        if (callbacks != null) {
            callbacks.onLoadFinished(this, data);
        }
    }
}
