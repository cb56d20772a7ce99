package com.manager.smart.filesystem;

import com.manager.smart.file.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder inside an archive. The path is the path inside the archive ("/dir/a.txt").
 * A file's content is either an entry of the archive file or, after a change, a staged file
 * that ZipArchiveHost writes into the archive on update.
 */
public class ArchiveEntry extends MediaFile {
    /** The entry name in the archive file, or null for content added since the last update. */
    String zipName;
    /** Content written since the last update, or null. */
    File staged;
    private final List<ArchiveEntry> children;

    ArchiveEntry(String path, String name, boolean directory, long length, long lastModified) {
        super(path, name, directory, length, lastModified);
        children = directory ? new ArrayList<ArchiveEntry>() : null;
    }

    /** The entries of a folder; null for a file. */
    public List<ArchiveEntry> getChildren() {
        return children;
    }

    /** The content is inside the archive, not a file of its own. */
    @Override
    protected File getLocalFile() {
        return null;
    }
}
