/*
 * Implements the host operations directly on the device file system with java.io.File, resolving
 * every path through toFile against one root folder. Listings and lookups wrap files with
 * FileEntry.fromFile. Failures become a StorageException carrying the path, and the not-found
 * cases start with "ENOENT: ". Deletion removes whole folder trees, and the streams are plain file
 * streams.
 */
package com.manager.smart.file;

import com.manager.smart.FileType;
import com.manager.smart.exception.StorageException;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A host over java.io.File below one root folder; a relative path is taken from the root. */
public class LocalFileHost extends FileManagerHost {
    private final File root;

    public LocalFileHost(ConnectionRequest request, File root) {
        super(request);
        this.root = root;
    }

    @Override
    public String getRootPath() {
        return root.getAbsolutePath();
    }

    /**
     * Null or empty means the root, and an absolute path is used as it stands, even outside the
     * root. A relative path is joined to the root, so with root /sdcard, "Music/a.mp3" gives
     * /sdcard/Music/a.mp3.
     */
    public File toFile(String path) {
        if (path == null || path.isEmpty()) {
            return root;
        }
        File file = new File(path);
        return file.isAbsolute() ? file : new File(root, path);
    }

    /** The SD card and the USB device (folders here) connect only while they are there. */
    @Override
    public void init() throws IOException {
        FileType type = getRequest().getType();
        // Every other type opens without a check.
        if ((type == FileType.SDCARD || type == FileType.USBSTORAGE) && !root.isDirectory()) {
            throw new IOException("Not connected: " + root.getPath());
        }
    }

    @Override
    public List<FileEntry> list(String dirPath) throws StorageException {
        File dir = toFile(dirPath);
        File[] files = dir.listFiles();
        // listFiles gives null for a missing path and also for one that is not a folder or cannot
        // be read; the message tells the two apart.
        if (files == null) {
            throw new StorageException((dir.exists() ? "cannot list " : "ENOENT: ") + dir.getPath());
        }
        // Entries keep the order listFiles returns, which java.io.File does not define.
        List<FileEntry> entries = new ArrayList<>(files.length);
        for (File f : files) {
            entries.add(FileEntry.fromFile(f));
        }
        return entries;
    }

    @Override
    public FileEntry getFile(String path) throws StorageException {
        File file = toFile(path);
        if (!file.exists()) {
            throw new StorageException("ENOENT: " + file.getPath());
        }
        return FileEntry.fromFile(file);
    }

    @Override
    public boolean exists(String path) {
        return toFile(path).exists();
    }

    @Override
    public FileEntry createDirectory(String parentPath, String name) throws StorageException {
        File dir = new File(toFile(parentPath), name);
        // Checked first so that an existing name is reported as such rather than as a failure.
        if (dir.exists()) {
            throw new StorageException("already exists: " + dir.getPath());
        }
        // mkdir makes only the last level, so a missing parent makes it fail.
        if (!dir.mkdir()) {
            throw new StorageException("cannot create folder " + dir.getPath());
        }
        return FileEntry.fromFile(dir);
    }

    @Override
    public FileEntry createFile(String parentPath, String name) throws StorageException {
        File file = new File(toFile(parentPath), name);
        try {
            // createNewFile returns false when the name exists, and throws IOException when, for
            // example, the parent folder is missing.
            if (!file.createNewFile()) {
                throw new StorageException("already exists: " + file.getPath());
            }
        } catch (IOException e) {
            throw new StorageException("cannot create file " + file.getPath(), e);
        }
        return FileEntry.fromFile(file);
    }

    @Override
    public FileEntry rename(FileEntry entry, String newName) throws StorageException {
        File from = toFile(entry.getPath());
        File to = new File(from.getParentFile(), newName);
        // renameTo can replace an existing file on some file systems, so a taken name is refused
        // before it is called.
        if (to.exists()) {
            throw new StorageException("already exists: " + to.getPath());
        }
        if (!from.renameTo(to)) {
            throw new StorageException("cannot rename " + from.getPath());
        }
        return FileEntry.fromFile(to);
    }

    @Override
    public void delete(FileEntry entry) throws StorageException {
        File file = toFile(entry.getPath());
        if (!file.exists()) {
            throw new StorageException("ENOENT: " + file.getPath());
        }
        deleteRecursively(file);
    }

    private static void deleteRecursively(File file) throws StorageException {
        // A link to a folder is removed itself; what it points to stays.
        boolean link = java.nio.file.Files.isSymbolicLink(file.toPath());
        // Children are deleted before their folder because File.delete fails on a folder that is
        // not empty.
        File[] children = file.isDirectory() && !link ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The first failure stops the walk, and whatever was deleted before it stays deleted.
        if (!file.delete()) {
            throw new StorageException("cannot delete " + file.getPath());
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        File file = toFile(entry.getPath());
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new StorageException("cannot read " + file.getPath(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        File file = new File(toFile(parentPath), name);
        try {
            // FileOutputStream creates the file or truncates an existing one.
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new StorageException("cannot write " + file.getPath(), e);
        }
    }

    @Override
    public boolean isWritable() {
        // Asks about the root folder only.
        return root.canWrite();
    }
}
