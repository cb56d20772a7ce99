/*
 * Binds file entries to rows that show name, icon and a detail line chosen by a display mode,
 * working over the caller's own list. For image files outside archives, a thumbnail is loaded on
 * one shared background thread. The result is posted back to the main thread, cached by path, and
 * drawn only if the icon still belongs to that path. This path check stops a recycled row from
 * showing another file's image.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.thumbnail.ThumbnailLoader;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Rows of file entries over the caller's own list: the caller changes the list and calls
 * notifyDataSetChanged. Images get a thumbnail read off the main thread.
 */
public class ResultAdapter extends BaseAdapter {
    /**
     * `mode` picks the detail line in `getDetails`; 1 and any value not listed here fall to the
     * list format.
     */
    public static final int MODE_LIST = 1;
    public static final int MODE_DETAILS = 2;
    /** Details: the folder holding the entry (search results, which pass 3). */
    public static final int MODE_SEARCH = 3;

    /**
     * Static and single-threaded: every instance queues onto one daemon thread, so thumbnails load
     * one at a time in submission order.
     */
    private static final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "result-thumbnails");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    /**
     * Not copied; the caller changes it and calls `notifyDataSetChanged`.
     */
    private final List<FileEntry> entries;
    private final ThumbnailLoader thumbnails;
    private final int mode;
    private final View.OnClickListener iconClickListener;
    private final LayoutInflater inflater;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds up to 64 bitmaps by count, not bytes, since `sizeOf` is not overridden; keyed by path
     * and kept per adapter.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(64);
    /**
     * 40 dp in pixels, e.g. density 3.0 asks the loader for 120 px.
     */
    private final int thumbnailSize;
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private boolean archiveFile;

    /** iconClickListener: told of taps on a row's icon (the view's tag is the position), or null. */
    public ResultAdapter(Context context, List<FileEntry> entries, FileManagerHost host, ThumbnailLoader thumbnails,
                         int mode, View.OnClickListener iconClickListener, boolean thumbnailsOff) {
        this.context = context;
        this.entries = entries;
        // When thumbnails are off the loader is dropped, and a null loader turns thumbnails off in
        // `getView`.
        this.thumbnails = thumbnailsOff ? null : thumbnails;
        this.mode = mode;
        this.iconClickListener = iconClickListener;
        this.inflater = LayoutInflater.from(context);
        this.thumbnailSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    /** Entries inside an archive get no thumbnails (each would unpack the image). */
    public void setIsArchiveFile(boolean archiveFile) {
        this.archiveFile = archiveFile;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // Out of range gives null instead of throwing; `getView` indexes the list directly.
        return position >= 0 && position < entries.size() ? entries.get(position) : null;
    }

    public FileEntry getEntry(int position) {
        return (FileEntry) getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.item_file, parent, false);
        FileEntry entry = entries.get(position);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        ((TextView) row.findViewById(R.id.name)).setText(entry.getName());
        ((TextView) row.findViewById(R.id.size_info)).setText(getDetails(entry));

        // The position in the tag tells the click listener which row's icon was tapped.
        icon.setTag(position);
        icon.setOnClickListener(iconClickListener);
        icon.setClickable(iconClickListener != null);
        // The entry's own icon goes first, so a recycled row does not keep the previous file's
        // thumbnail.
        icon.setImageDrawable(entry.getIcon());
        // Clearing the path tag makes a pending load for the row's previous entry skip this icon.
        icon.setTag(R.id.path, null);
        // Only images that are not directories and not inside an archive get thumbnails, and only
        // while a loader exists.
        if (thumbnails != null && !archiveFile && !entry.isDirectory() && entry.getCategory() == FileCategory.IMAGE) {
            showThumbnail(icon, entry);
        }
        return row;
    }

    private CharSequence getDetails(FileEntry entry) {
        switch (mode) {
            case MODE_SEARCH:
                return entry.getParentPath();
            case MODE_DETAILS:
                // Details: "Folder" or the long size text, then the date the entry formats itself.
                return (entry.isDirectory() ? context.getString(R.string.filetype_folder) : entry.getSizeText(false))
                        + "  " + entry.getFormattedDate(null, null);
            default:
                String date = dateFormat.format(entry.lastModified());
                // A folder shows a size only where one is known (the app caches).
                return entry.isDirectory() && entry.getLength() == 0 ? date : entry.getSizeText(true) + "  " + date;
        }
    }

    private void showThumbnail(ImageView icon, FileEntry entry) {
        String key = entry.getPath();
        Bitmap cached = thumbnailCache.get(key);
        // A cache hit is drawn at once; the path tag stays null because nothing is pending.
        if (cached != null) {
            icon.setImageBitmap(cached);
            return;
        }
        // Marks which path this icon now waits for; the main-thread check below compares against
        // it.
        icon.setTag(R.id.path, key);
        thumbnailExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread. A null result leaves the default icon and caches
                // nothing, so the next bind tries again.
                Bitmap bitmap = thumbnails.loadThumbnail(entry, thumbnailSize);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached even when the icon has moved on, so scrolling back to this file
                        // uses the cache.
                        thumbnailCache.put(key, bitmap);
                        // Drawn only if the icon still waits for this path; a recycled icon has a
                        // different or null tag.
                        if (key.equals(icon.getTag(R.id.path))) {
                            icon.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
