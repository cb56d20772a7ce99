/*
 * Stand-in for the support library's LoaderManager (obfuscated android.supports.v4.a.x, callbacks
 * x.a_2). It extends android.app.LoaderManager only so that i.getLoaderManager() can return it.
 */
package android.supports.v4.a;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.SparseArray;

import android.supports.v4.b.f_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class x extends LoaderManager {

    public interface a_2<D> {
        f_2<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(f_2<D> loader, D data);

        void onLoaderReset(f_2<D> loader);
    }

    private final SparseArray<f_2<?>> loaders = new SparseArray<f_2<?>>();

    /** getLoader. */
    @SuppressWarnings("unchecked")
    public <D> f_2<D> b(int id) {
        return (f_2<D>) loaders.get(id);
    }

    /** initLoader. */
    public <D> f_2<D> a(int id, Bundle args, a_2<D> callbacks) {
        f_2<D> loader = b(id);
        return loader != null ? loader : b(id, args, callbacks);
    }

    /** restartLoader: the result of the loader it replaces is dropped. */
    public <D> f_2<D> b(int id, Bundle args, a_2<D> callbacks) {
        destroyLoader(id);
        f_2<D> loader = callbacks.onCreateLoader(id, args);
        loaders.put(id, loader);
        loader.start(callbacks);
        return loader;
    }

    // The framework-typed methods cannot hand out framework loaders: the code uses a(), b() above.

    @Override
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        throw new UnsupportedOperationException("framework loaders are not run here");
    }

    @Override
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        return initLoader(id, args, callback);
    }

    @Override
    public <D> Loader<D> getLoader(int id) {
        return null;
    }

    @Override
    public void destroyLoader(int id) {
        f_2<?> old = loaders.get(id);
        if (old != null) {
            old.abandon();
            loaders.remove(id);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + "loaders: " + loaders.size());
    }
}
