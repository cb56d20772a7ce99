package com.manager.smart.file;

import android.util.Log;

import com.manager.smart.exception.StorageException;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Access to the files of one location: local storage, a device, a server, a cloud account or an
 * archive. LocationManager hands out the host for a location. Paths are the host's own.
 */
public abstract class FileManagerHost {
    private final ConnectionRequest request;

    protected FileManagerHost(ConnectionRequest request) {
        this.request = request;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    /** The path of the location's top folder. */
    public abstract String getRootPath();

    /**
     * Opens a session (connects, reads the archive ...). Hosts that need one override this; it
     * does nothing by default.
     */
    public void init() throws IOException {
    }

    /**
     * init() for callers that do not handle the failure here (SearchActivity): a failed open is
     * logged, and the host's later calls report their own failures.
     */
    public void open() {
        try {
            init();
        } catch (IOException e) {
            Log.w("FileManagerHost", "cannot open " + request, e);
        }
    }

    /** Ends the session opened by init() or open(). */
    public void close() {
    }

    /** The entries of a folder. */
    public abstract List<FileEntry> list(String dirPath) throws StorageException;

    /** The entry at a path; StorageException when there is none. */
    public abstract FileEntry getFile(String path) throws StorageException;

    public boolean exists(String path) {
        try {
            return getFile(path) != null;
        } catch (StorageException e) {
            return false;
        }
    }

    public abstract FileEntry createDirectory(String parentPath, String name) throws StorageException;

    /** Creates an empty file. */
    public abstract FileEntry createFile(String parentPath, String name) throws StorageException;

    /** Renames in place; returns the renamed entry. */
    public abstract FileEntry rename(FileEntry entry, String newName) throws StorageException;

    /** Deletes the entry, a folder with all it holds. */
    public abstract void delete(FileEntry entry) throws StorageException;

    public abstract InputStream openInputStream(FileEntry entry) throws StorageException;

    /** Writes the file parentPath/name, replacing one that exists. */
    public abstract OutputStream openOutputStream(String parentPath, String name) throws StorageException;

    public boolean isWritable() {
        return true;
    }

    /** Brackets a batch of work. */
    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    /** Pauses and resumes background loading. */
    public void suspend() {
    }

    public void resume() {
    }

    /** A host-specific handler (the ArchiveHandler of an archive), or null. */
    public Object getHandler() {
        return null;
    }

    /**
     * Turns what a caller holds into an entry of this host: a FileEntry is returned as it is, a
     * path (String) or a java.io.File is looked up. IllegalArgumentException when that fails.
     */
    public FileEntry prepare(Object item) {
        if (item instanceof FileEntry) {
            return (FileEntry) item;
        }
        String path = item instanceof File ? ((File) item).getPath() : item instanceof String ? (String) item : null;
        if (path == null) {
            throw new IllegalArgumentException("cannot prepare " + item);
        }
        try {
            return getFile(path);
        } catch (StorageException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
