/*
 * Holds the fixed path, name, folder flag, length and date of one entry, plus mutable readable,
 * writable and hidden flags. From these it derives the extension, MIME type, category, icon and
 * display text. The factories turn non-folders into MediaFile, and fromFile fills the flags from
 * java.io.File while plain constructor calls keep the defaults. Identity is the path alone, so
 * entries from separate listings of the same path are equal.
 */
package com.manager.smart.file;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.manager.smart.icon.IconResolver;
import com.manager.smart.util.PathUtils;
import com.manager.smart.util.SizeFormatter;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/** One file or folder of a location; create and fromFile give a MediaFile for a file. */
public class FileEntry {
    private final String path;
    private final String name;
    private final boolean directory;
    private final long length;
    private final long lastModified;
    /**
     * Both default to allowed until setPermissions is called.
     */
    private boolean readable = true;
    private boolean writable = true;
    private boolean hidden;

    public FileEntry(String path, String name, boolean directory, long length, long lastModified) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.length = length;
        this.lastModified = lastModified;
        // A leading dot marks the entry hidden, as with ".nomedia"; fromFile replaces this with
        // File.isHidden.
        this.hidden = name != null && name.startsWith(".");
    }

    public static FileEntry create(String path, String name, boolean directory, long length, long lastModified) {
        // A folder stays a plain FileEntry, and anything else becomes a MediaFile.
        return directory ? new FileEntry(path, name, true, length, lastModified)
                : new MediaFile(path, name, length, lastModified);
    }

    public static FileEntry fromFile(File file) {
        boolean dir = file.isDirectory();
        // Folders get length 0 rather than File.length.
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

    public String getExtension() {
        // Folders have an empty extension.
        return directory ? "" : PathUtils.getExtension(name);
    }

    /** Null for folders, "application/octet-stream" when unknown. */
    public String getMimeType() {
        if (directory) {
            return null;
        }
        String mime = PathUtils.getMimeType(name);
        // A name PathUtils cannot map gives application/octet-stream, which FileCategory.of puts
        // in OTHERS.
        return mime == null ? "application/octet-stream" : mime;
    }

    public FileCategory getCategory() {
        // Folders have no category; files always get one, because getMimeType never returns null
        // for them.
        return directory ? null : FileCategory.of(getMimeType());
    }

    /** Null before LocationManager.init. */
    public Drawable getIcon() {
        // The context comes from LocationManager, so icons are unavailable until it is
        // initialised.
        Context context = LocationManager.getContext();
        if (context == null) {
            return null;
        }
        return IconResolver.resolve(context, this, directory, hidden);
    }

    public CharSequence getSizeText(boolean shortForm) {
        return SizeFormatter.format(LocationManager.getContext(), length, shortForm);
    }

    /** A null format means the default (medium date, short time). */
    public CharSequence getFormattedDate(DateFormat dateFormat, DateFormat timeFormat) {
        Date date = new Date(lastModified);
        DateFormat d = dateFormat != null ? dateFormat : DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat t = timeFormat != null ? timeFormat : DateFormat.getTimeInstance(DateFormat.SHORT);
        // Date and time are joined with one space, each in its own format.
        return d.format(date) + " " + t.format(date);
    }

    public void setPermissions(boolean readable, boolean writable) {
        this.readable = readable;
        this.writable = writable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by path only, and an entry with a null path equals nothing, not even itself.
        return o instanceof FileEntry && path != null && path.equals(((FileEntry) o).path);
    }

    @Override
    public int hashCode() {
        // This matches equals: equal paths give equal hashes, and a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
