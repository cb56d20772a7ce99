/*
 * A node of the in-memory tree that ZipArchiveHost builds, linking an entry to its content in the
 * archive or in a staged file, and a folder to its children.
 */
package com.manager.smart.filesystem;

import com.manager.smart.file.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A file or folder inside an archive ("/dir/a.txt"). */
public class ArchiveEntry extends MediaFile {
    /** Null for content added since the last update. */
    String zipName;
    /**
     * A temp file with content written since the last update; when reading, it takes precedence
     * over zipName.
     */
    File staged;
    private final List<ArchiveEntry> children;

    ArchiveEntry(String path, String name, boolean directory, long length, long lastModified) {
        super(path, name, directory, length, lastModified);
        children = directory ? new ArrayList<ArchiveEntry>() : null;
    }

    /** Null for a file. */
    public List<ArchiveEntry> getChildren() {
        return children;
    }

    /** The content is inside the archive, not a file of its own. */
    @Override
    protected File getLocalFile() {
        return null;
    }
}
