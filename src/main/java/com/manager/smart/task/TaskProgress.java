package com.manager.smart.task;

import android.content.Context;
import android.text.format.Formatter;

/**
 * The progress of one FileTask: how many items and bytes are done out of how many, and which
 * file is being worked on. Written by the task's thread, read by the UI.
 */
public class TaskProgress {
    private volatile int totalCount;
    private volatile int doneCount;
    private volatile long totalBytes;
    private volatile long doneBytes;
    private volatile String currentFileName = "";
    private volatile String sourcePath = "";
    private volatile String destinationPath = "";

    /** Sets the totals found while preparing. */
    public void setTotals(int count, long bytes) {
        totalCount = count;
        totalBytes = bytes;
    }

    public void addTotals(int count, long bytes) {
        totalCount += count;
        totalBytes += bytes;
    }

    /** One more item (file or folder) is done. */
    public void itemDone() {
        doneCount++;
    }

    public void addBytes(long bytes) {
        doneBytes += bytes;
    }

    public void setCurrent(String fileName, String sourcePath, String destinationPath) {
        this.currentFileName = fileName == null ? "" : fileName;
        this.sourcePath = sourcePath == null ? "" : sourcePath;
        this.destinationPath = destinationPath == null ? "" : destinationPath;
    }

    /** The maximum of the progress bar: the number of items. */
    public int getMaxProgress() {
        return Math.max(totalCount, 1);
    }

    public int getProgressValue() {
        return Math.min(doneCount, getMaxProgress());
    }

    public int getTotalCount() {
        return totalCount;
    }

    /** "1.2 MB / 4.0 MB", or just the bytes done when the total is unknown. */
    public String getSizeText(Context context) {
        if(context == null) {
            return "";
        }
        String done = Formatter.formatFileSize(context, doneBytes);
        if(totalBytes <= 0) {
            return done;
        }
        return done + " / " + Formatter.formatFileSize(context, totalBytes);
    }

    /** The share done, by bytes when their total is known, else by items. */
    public String getPercentText() {
        int percent;
        if(totalBytes > 0) {
            percent = (int) Math.min(100L, doneBytes * 100L / totalBytes);
        } else {
            percent = Math.min(100, doneCount * 100 / getMaxProgress());
        }
        return percent + "%";
    }

    /** "3/10": items done out of all items. */
    public String getCountText() {
        return getProgressValue() + "/" + totalCount;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public String getSourceName() {
        return lastSegment(sourcePath);
    }

    public String getDestinationName() {
        return lastSegment(destinationPath);
    }

    private static String lastSegment(String path) {
        if(path == null || path.length() == 0) {
            return "";
        }
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        return slash >= 0 && slash < p.length() - 1 ? p.substring(slash + 1) : p;
    }
}
