/*
 * Counts the items and bytes a task has finished against its totals and turns them into the text a
 * progress display shows. The task's thread sets or grows the totals, then calls itemDone,
 * addBytes and setCurrent as it works. The UI polls the getters. Every field is volatile, so a
 * reader on another thread sees the latest value written.
 */
package com.manager.smart.task;

import android.content.Context;
import android.text.format.Formatter;

/** Items and bytes a FileTask has done, and its current file; written by its thread, read by the UI. */
public class TaskProgress {
    private volatile int totalCount;
    private volatile int doneCount;
    private volatile long totalBytes;
    private volatile long doneBytes;
    private volatile String currentFileName = "";
    private volatile String sourcePath = "";
    private volatile String destinationPath = "";

    public void setTotals(int count, long bytes) {
        totalCount = count;
        totalBytes = bytes;
    }

    public void addTotals(int count, long bytes) {
        totalCount += count;
        totalBytes += bytes;
    }

    public void itemDone() {
        doneCount++;
    }

    public void addBytes(long bytes) {
        doneBytes += bytes;
    }

    public void setCurrent(String fileName, String sourcePath, String destinationPath) {
        currentFileName = fileName == null ? "" : fileName;
        this.sourcePath = sourcePath == null ? "" : sourcePath;
        this.destinationPath = destinationPath == null ? "" : destinationPath;
    }

    public int getMaxProgress() {
        // Never below 1, so a progress bar's maximum and the percent division in getPercentText
        // are never 0. A totalCount of 0 gives 1.
        return Math.max(totalCount, 1);
    }

    public int getProgressValue() {
        // Clamped to the maximum, so 5 items done against a total of 3 reports 3.
        return Math.min(doneCount, getMaxProgress());
    }

    public int getTotalCount() {
        return totalCount;
    }

    /** "1.2 MB / 4.0 MB", or just the bytes done when the total is unknown. */
    public String getSizeText(Context context) {
        if (context == null) {
            return "";
        }
        String done = Formatter.formatFileSize(context, doneBytes);
        return totalBytes <= 0 ? done : done + " / " + Formatter.formatFileSize(context, totalBytes);
    }

    public String getPercentText() {
        // With a known byte total the percent is by bytes: 300 of 1200 bytes gives 25. Otherwise
        // it is by items: 2 of 8 gives 25. Either way it is capped at 100.
        return (totalBytes > 0 ? (int) Math.min(100L, doneBytes * 100L / totalBytes)
                : Math.min(100, doneCount * 100 / getMaxProgress())) + "%";
    }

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
        // Drops one trailing slash but leaves a lone "/" as is. "/a/b/" becomes "/a/b" and yields
        // "b".
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        // When no usable segment follows the last slash, as for "/", the whole path is returned. A
        // name without a slash is also returned unchanged.
        return slash >= 0 && slash < p.length() - 1 ? p.substring(slash + 1) : p;
    }
}
