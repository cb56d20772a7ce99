/*
 * The base of every location back end. Subclasses implement listing, lookup, creation, renaming,
 * deletion and streams in their own path form, and may override the no-op session and update
 * hooks. init or open starts a session for hosts that need one, and close ends it. exists and
 * prepare are built on getFile and turn its failures into false or an unchecked exception.
 */
package com.manager.smart.file;

import android.util.Log;

import com.manager.smart.exception.StorageException;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Access to the files of one location, in the host's own paths. */
public abstract class FileManagerHost {
    private final ConnectionRequest request;

    protected FileManagerHost(ConnectionRequest request) {
        // The request names the location this host serves and never changes afterwards.
        this.request = request;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    public abstract String getRootPath();

    /** Opens a session (connects, reads the archive ...) where the host needs one. */
    public void init() throws IOException {
    }

    /** init() where a failure is only logged: the host's later calls report their own. */
    public void open() {
        try {
            init();
        } catch (IOException e) {
            Log.w("FileManagerHost", "cannot open " + request, e);
        }
    }

    public void close() {
    }

    public abstract List<FileEntry> list(String dirPath) throws StorageException;

    public abstract FileEntry getFile(String path) throws StorageException;

    public boolean exists(String path) {
        try {
            // A host that returns null for a missing file and one that throws both give false.
            return getFile(path) != null;
        } catch (StorageException e) {
            return false;
        }
    }

    public abstract FileEntry createDirectory(String parentPath, String name) throws StorageException;

    public abstract FileEntry createFile(String parentPath, String name) throws StorageException;

    public abstract FileEntry rename(FileEntry entry, String newName) throws StorageException;

    public abstract void delete(FileEntry entry) throws StorageException;

    public abstract InputStream openInputStream(FileEntry entry) throws StorageException;

    /** Writes the file parentPath/name, replacing one that exists. */
    public abstract OutputStream openOutputStream(String parentPath, String name) throws StorageException;

    public boolean isWritable() {
        return true;
    }

    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    /** A host-specific handler (the ArchiveHandler of an archive), or null. */
    public Object getHandler() {
        return null;
    }

    /** A FileEntry as it is, a path (String) or java.io.File looked up. */
    public FileEntry prepare(Object item) {
        if (item instanceof FileEntry) {
            // An entry is returned as it is, without checking that it belongs to this host.
            return (FileEntry) item;
        }
        // A File contributes its path as it was built, not an absolute form; any other type leaves
        // path null and is rejected.
        String path = item instanceof File ? ((File) item).getPath() : item instanceof String ? (String) item : null;
        if (path == null) {
            throw new IllegalArgumentException("cannot prepare " + item);
        }
        try {
            // A null from getFile is passed back to the caller unchanged.
            return getFile(path);
        } catch (StorageException e) {
            // The checked StorageException is wrapped, keeping its message and cause, so callers
            // need no throws clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
