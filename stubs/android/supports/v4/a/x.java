/*
 * Stand-in for the support library's LoaderManager (android.support.v4.app.LoaderManager), called
 * under its obfuscated name android.supports.v4.a.x, with LoaderCallbacks as x.a_2. It extends
 * android.app.LoaderManager only so that i.getLoaderManager() can return it; the loaders it runs
 * are the stand-ins android.supports.v4.b.f_2, reached through the obfuscated methods.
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

    /** LoaderManager.LoaderCallbacks. */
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

    /** initLoader: reuses the loader of this id, or creates and starts one. */
    public <D> f_2<D> a(int id, Bundle args, a_2<D> callbacks) {
        f_2<D> loader = b(id);
        if (loader != null) {
            return loader;
        }
        return start(id, args, callbacks);
    }

    /** restartLoader: drops the loader of this id (its pending result is ignored) and starts a new one. */
    public <D> f_2<D> b(int id, Bundle args, a_2<D> callbacks) {
        f_2<?> old = loaders.get(id);
        if (old != null) {
            old.abandon();
        }
        return start(id, args, callbacks);
    }

    private <D> f_2<D> start(final int id, Bundle args, final a_2<D> callbacks) {
        final f_2<D> loader = callbacks.onCreateLoader(id, args);
        loaders.put(id, loader);
        loader.start(new f_2.Listener<D>() {
            @Override
            public void onLoadComplete(f_2<D> source, D data) {
                // A result of a replaced loader is dropped.
                if (loaders.get(id) == source) {
                    callbacks.onLoadFinished(source, data);
                }
            }
        });
        return loader;
    }

    // The framework-typed methods cannot hand out framework loaders: the code uses a(), b() above.

    @Override
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        throw new UnsupportedOperationException("framework loaders are not run here");
    }

    @Override
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        throw new UnsupportedOperationException("framework loaders are not run here");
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
        writer.print(prefix);
        writer.println("loaders: " + loaders.size());
    }
}
