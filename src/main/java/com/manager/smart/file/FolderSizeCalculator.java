/*
 * Walks the given entries in doInBackground through host.list, adding up files, subfolders and
 * bytes. It reports running totals at most every 100 ms and the final totals at the end. The
 * counters live in the task and only doInBackground and walk update them. Per-folder totals go
 * into stats, keyed by the path of each given folder.
 */
package com.manager.smart.file;

import android.os.SystemClock;

import com.manager.smart.exception.StorageException;
import com.manager.smart.helper.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Counts in the background the files and folders the given entries hold and their size. */
public class FolderSizeCalculator extends BaseAsyncTask<Void, Long, Boolean> {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final FileManagerHost host;
    private final List<FileEntry> files;
    private final FolderSizeListener listener;

    private int fileCount;
    private int folderCount;
    private long totalSize;
    /**
     * Holds one FolderStats per given folder, counting everything below it. For example, a folder
     * with a 10-byte file and a subfolder holding two 5-byte files gets 3 files, 1 folder and 20
     * bytes.
     */
    private final Map<String, FolderStats> stats = new HashMap<>();
    /**
     * Starts at 0, so the first child walked is normally reported at once.
     */
    private long lastProgress;

    public FolderSizeCalculator(FileManagerHost host, List<FileEntry> files, boolean prepared,
            FolderSizeListener listener) {
        super(Priority.NORMAL);
        this.host = host;
        // A copy, so later changes to the caller's list do not reach the walk.
        this.files = new ArrayList<>(files);
        this.listener = listener;
    }

    public void executeTask() {
        executeSerial();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for (FileEntry entry : files) {
            if (isCancelled()) {
                return false;
            }
            // A given folder is not counted itself: only folders below it add to folderCount,
            // while given files add to fileCount directly.
            if (entry.isDirectory()) {
                FolderStats folder = new FolderStats();
                walk(entry, folder);
                // After a cancel inside walk, the partial totals are still stored, and the next
                // turn of the loop returns false.
                stats.put(entry.getPath(), folder);
            } else {
                fileCount++;
                totalSize += entry.getLength();
            }
        }
        return true;
    }

    private void walk(FileEntry dir, FolderStats folder) {
        List<FileEntry> children;
        try {
            children = host.list(dir.getPath());
        } catch (StorageException e) {
            // A folder that cannot be listed counts as empty.
            return;
        }
        for (FileEntry child : children) {
            if (isCancelled()) {
                return;
            }
            if (child.isDirectory()) {
                folderCount++;
                folder.folderCount++;
                // The same FolderStats is passed down, so it sums the whole tree.
                walk(child, folder);
            } else {
                fileCount++;
                totalSize += child.getLength();
                folder.fileCount++;
                folder.totalSize += child.getLength();
            }
            long now = SystemClock.uptimeMillis();
            if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                lastProgress = now;
                publishProgress((long) fileCount, (long) folderCount, totalSize);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Values arrive as files, folders, bytes, the order publishProgress uses.
        listener.onProgress(values[0].intValue(), values[1].intValue(), values[2]);
    }

    @Override
    protected void onPostExecute(Boolean finished) {
        if (finished) {
            // The last counts, which the throttled progress may have left out (or never sent for files alone).
            listener.onProgress(fileCount, folderCount, totalSize);
            listener.onCalculated(fileCount, folderCount, totalSize, stats);
        }
    }

    public static class FolderStats {
        public int fileCount;
        public int folderCount;
        public long totalSize;
    }

    /** By default onProgress and onCalculated hand on to onSizeCalculated and onDetailsCalculated. */
    public abstract static class FolderSizeListener {
        public void onProgress(int numFiles, int numFolders, long size) {
            onSizeCalculated(numFiles, numFolders, size);
        }

        public void onCalculated(int numFiles, int numFolders, long size, Map<String, FolderStats> stats) {
            // A listener that overrides only onSizeCalculated therefore gets the final counts
            // twice: once through onProgress and once here.
            onSizeCalculated(numFiles, numFolders, size);
            onDetailsCalculated(numFiles, numFolders, size, stats);
        }

        public void onSizeCalculated(int fileCount, int folderCount, long totalSize) {
        }

        public void onDetailsCalculated(int fileCount, int folderCount, long totalSize,
                Map<String, FolderStats> stats) {
        }
    }
}
