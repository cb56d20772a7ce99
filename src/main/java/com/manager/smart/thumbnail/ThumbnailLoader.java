/*
 * Decodes images read through a FileManagerHost into square thumbnails of a given pixel size.
 * loadThumbnail opens the image twice: once for its dimensions only, then to decode it at a
 * power-of-two sample size, and it crops the result to a square. loadIcon runs that work on one
 * shared background thread and posts the bitmap to the main looper to become an AlertDialog's
 * icon. Every loader shares the same single-thread executor, so thumbnail requests run one at a
 * time in the order they were queued.
 */
package com.manager.smart.thumbnail;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;

import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Square thumbnails of images read through a host. */
public class ThumbnailLoader {
    /**
     * Static and single-threaded, so all loaders queue here. The daemon thread does not keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "thumbnails");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final FileManagerHost host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThumbnailLoader(Context context, FileManagerHost host) {
        // Holds the application context when there is one, so the loader keeps no reference to the
        // calling activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.host = host;
    }

    /** For an image, sets its thumbnail as the dialog's icon once decoded, off the main thread. */
    public void loadIcon(final FileEntry entry, final AlertDialog dialog, final int sizePx) {
        // Directories and non-images return at once and leave the dialog untouched.
        if (entry.isDirectory() || entry.getCategory() != FileCategory.IMAGE) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = loadThumbnail(entry, sizePx);
                // A failed decode leaves the dialog's icon as it was.
                if (thumbnail != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setIcon(new BitmapDrawable(context.getResources(), thumbnail));
                        }
                    });
                }
            }
        });
    }

    /** Blocking; null when the image cannot be read. */
    public Bitmap loadThumbnail(FileEntry entry, int sizePx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded. A stream that could not be opened or read leaves them not positive, which the
        // next check turns into null.
        decode(entry, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the short side, divided once more, still reaches sizePx.
        // For a 4000x3000 image and sizePx 256: 3000/2, 3000/4 and 3000/8 all reach 256, but
        // 3000/16 = 187 does not. The sample stays 8, giving about 500x375, still at least sizePx
        // on the short side.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= sizePx) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(entry, options);
        if (bitmap == null) {
            return null;
        }
        // Centre-crops and scales to sizePx by sizePx. OPTIONS_RECYCLE_INPUT frees the larger
        // decoded bitmap.
        return ThumbnailUtils.extractThumbnail(bitmap, sizePx, sizePx, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Opens a new stream on each call, because the bounds pass consumes the first one. Storage and
     * runtime errors become null, and an error while closing is ignored.
     */
    private Bitmap decode(FileEntry entry, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = host.openInputStream(entry);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (StorageException | RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
