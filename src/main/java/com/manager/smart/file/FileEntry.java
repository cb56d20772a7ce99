package com.manager.smart.file;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.manager.smart.icon.IconResolver;
import com.manager.smart.util.PathUtils;
import com.manager.smart.util.SizeFormatter;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One file or folder of a location, as a host lists it. The path is the host's own path ('/'
 * separated; an absolute file-system path for local storage). Hosts make entries through
 * {@link #create} or {@link #fromFile}, which give a {@link MediaFile} for every file that is not a
 * folder.
 */
public class FileEntry {
    private final String path;
    private final String name;
    private final boolean directory;
    private long length;
    private long lastModified;
    private boolean readable = true;
    private boolean writable = true;
    private boolean hidden;

    public FileEntry(String path, String name, boolean directory, long length, long lastModified) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.length = length;
        this.lastModified = lastModified;
        this.hidden = name != null && name.startsWith(".");
    }

    /** A MediaFile for a file, a FileEntry for a folder. */
    public static FileEntry create(String path, String name, boolean directory, long length, long lastModified) {
        if (directory) {
            return new FileEntry(path, name, true, length, lastModified);
        }
        return new MediaFile(path, name, length, lastModified);
    }

    /** An entry for a local file; folders get length 0. */
    public static FileEntry fromFile(File file) {
        boolean dir = file.isDirectory();
        FileEntry entry = create(file.getAbsolutePath(), file.getName(), dir, dir ? 0 : file.length(), file.lastModified());
        entry.setPermissions(file.canRead(), file.canWrite());
        entry.setHidden(file.isHidden());
        return entry;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The path for messages and reports. */
    public String getFullPath() {
        return getPath();
    }

    public String getParentPath() {
        return PathUtils.getParent(path);
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLength() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public boolean canRead() {
        return readable;
    }

    public boolean canWrite() {
        return writable;
    }

    public boolean isWritable() {
        return canWrite();
    }

    public boolean isHidden() {
        return hidden;
    }

    /** "pdf" for "report.pdf"; "" for folders and names without one. */
    public String getExtension() {
        return directory ? "" : PathUtils.getExtension(name);
    }

    /** By extension; null for folders, "application/octet-stream" when unknown. */
    public String getMimeType() {
        if (directory) {
            return null;
        }
        String mime = PathUtils.getMimeType(name);
        return mime == null ? "application/octet-stream" : mime;
    }

    /** Null for folders. */
    public FileCategory getCategory() {
        return directory ? null : FileCategory.of(getMimeType());
    }

    /** The type icon (needs LocationManager.init; null before). */
    public Drawable getIcon() {
        Context context = LocationManager.getContext();
        if (context == null) {
            return null;
        }
        return IconResolver.resolve(context, this, directory, hidden);
    }

    /** shortForm as in SizeFormatter.format(Context, long, boolean). */
    public CharSequence getSizeText(boolean shortForm) {
        return SizeFormatter.format(LocationManager.getContext(), length, shortForm);
    }

    /**
     * The modification date and time. A null format means the default (medium date, short time).
     */
    public CharSequence getFormattedDate(DateFormat dateFormat, DateFormat timeFormat) {
        Date date = new Date(lastModified);
        DateFormat d = dateFormat != null ? dateFormat : DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat t = timeFormat != null ? timeFormat : DateFormat.getTimeInstance(DateFormat.SHORT);
        return d.format(date) + " " + t.format(date);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPermissions(boolean readable, boolean writable) {
        this.readable = readable;
        this.writable = writable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Entries are equal when their paths are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FileEntry && path != null && path.equals(((FileEntry) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
