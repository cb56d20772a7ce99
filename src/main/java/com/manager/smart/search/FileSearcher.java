/*
 * Walks a location breadth first from a start folder and collects every visible entry whose
 * lowercased name contains the lowercased query. Matches go to the SearchListener in batches.
 * search runs the whole walk on the calling thread and returns only when the folder queue is empty
 * or stop() has set the flag, so stop() has to come from another thread. A search that cannot
 * start is reported on the main thread as closeSearch or showSearchError, while result batches are
 * handed over straight from the searching thread.
 */
package com.manager.smart.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.listener.SearchListener;
import com.manager.smart.util.ConnectionRequest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** Finds names containing the query (any case) on the calling thread, in batches; skips hidden entries. */
public class FileSearcher {
    /**
     * A batch is delivered once it holds at least this many matches.
     */
    private static final int BATCH_SIZE = 20;
    /**
     * A batch is also delivered once this much time has passed since the last delivery, provided
     * it holds at least one match.
     */
    private static final long BATCH_INTERVAL_MS = 300L;

    private final ConnectionRequest request;
    private final SearchListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a stop() from another thread is seen by the loop without locking.
     */
    private volatile boolean stopped;

    public FileSearcher(Context context, ConnectionRequest request, SearchListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /** rootPath null means the whole location. Returns when the search is done or stopped. */
    public void search(String rootPath, String query) {
        // Without a request, or without a host for it, there is nothing to list, so the search
        // closes at once.
        FileManagerHost host = request == null ? null : LocationManager.getHost(request);
        if (host == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.closeSearch();
                }
            });
            return;
        }
        // A null query becomes an empty needle, which every name contains, so every visible entry
        // then matches.
        String needle = query == null ? "" : query.toLowerCase(Locale.getDefault());
        Deque<String> folders = new ArrayDeque<>();
        // The queue is polled from the head and appended at the tail, which gives breadth-first
        // order: all of a folder's children come before any grandchildren.
        folders.add(rootPath != null ? rootPath : host.getRootPath());
        List<FileEntry> batch = new ArrayList<>();
        long lastFlush = SystemClock.uptimeMillis();
        // Only a failure on the very first folder counts as a search error; after that, unreadable
        // folders are passed over.
        boolean first = true;
        while (!stopped && !folders.isEmpty()) {
            String dir = folders.poll();
            List<FileEntry> entries;
            try {
                entries = host.list(dir);
            } catch (Exception e) {
                if (first) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.showSearchError();
                        }
                    });
                    return;
                }
                continue;
            }
            first = false;
            for (FileEntry entry : entries) {
                if (stopped) break;
                // A hidden folder is never queued, so nothing below it is searched either.
                if (entry.isHidden()) continue;
                if (entry.getName().toLowerCase(Locale.getDefault()).contains(needle)) {
                    batch.add(entry);
                }
                // A folder is queued whether or not its own name matched.
                if (entry.isDirectory()) {
                    folders.add(entry.getPath());
                }
            }
            long now = SystemClock.uptimeMillis();
            // The check runs once per listed folder, not once per entry, so a batch can exceed
            // BATCH_SIZE. For example, a folder with 50 matches delivers one batch of 50, and 3
            // matches still flush once 300 ms have passed.
            if (batch.size() >= BATCH_SIZE || (!batch.isEmpty() && now - lastFlush >= BATCH_INTERVAL_MS)) {
                listener.addResults(batch);
                // A fresh list is made instead of clearing the old one, so this loop never changes
                // a list after handing it to the listener.
                batch = new ArrayList<>();
                lastFlush = now;
            }
        }
        // Leftover matches are delivered at the end, unless the search was stopped.
        if (!batch.isEmpty() && !stopped) {
            listener.addResults(batch);
        }
    }

    public void stop() {
        stopped = true;
    }
}
