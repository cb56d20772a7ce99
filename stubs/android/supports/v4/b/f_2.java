/*
 * Stand-in for the support library's Loader (android.support.v4.content.Loader), called under its
 * obfuscated name android.supports.v4.b.f_2. Started by the LoaderManager stand-in
 * android.supports.v4.a.x, it hands each result to that manager's listener.
 */
package android.supports.v4.b;

import android.content.Context;

public class f_2<D> {

    /** How a result gets back to the loader manager. */
    public interface Listener<D> {
        void onLoadComplete(f_2<D> loader, D data);
    }

    private final Context context;
    private Listener<D> listener;
    private boolean abandoned;

    public f_2(Context context) {
        this.context = context.getApplicationContext();
    }

    /** getContext. */
    public Context m() {
        return context;
    }

    /** onStartLoading: subclasses start their work here. */
    protected void i() {
    }

    /** forceLoad. */
    public void t() {
        onForceLoad();
    }

    void onForceLoad() {
    }

    /** Called by the loader manager: registers the listener and starts loading. */
    public void start(Listener<D> listener) {
        this.listener = listener;
        i();
    }

    /** Called by the loader manager: no result is delivered any more. */
    public void abandon() {
        abandoned = true;
    }

    /** deliverResult. Runs on the main thread. */
    void deliverResult(D data) {
        if (!abandoned && listener != null) {
            listener.onLoadComplete(this, data);
        }
    }
}
