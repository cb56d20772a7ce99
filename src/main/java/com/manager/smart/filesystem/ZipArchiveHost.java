/*
 * Serves a ZIP file as a host through an in-memory tree of ArchiveEntry nodes, indexed by
 * normalized path in entries, which init builds from the archive. Edits change only that tree: new
 * content sits in temp files, old content is still read from the open ZipFile through each entry's
 * zipName, and modified is set. update writes the whole tree to a sibling temp archive, swaps it
 * in and reloads. close drops everything, and a later read reopens the archive.
 */
package com.manager.smart.filesystem;

import android.content.Context;

import com.manager.smart.exception.NotEnoughSpaceException;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Browses and edits a ZIP archive. Changes are kept aside (content in staged files) until update()
 * writes a new archive; close() drops them.
 */
public class ZipArchiveHost extends FileManagerHost implements ArchiveHandler {
    private final File archiveFile;
    private final boolean readOnly;
    private ZipFile zipFile;
    private ArchiveEntry rootEntry;
    /**
     * Every node of the tree under rootEntry is in this map under its path; put, removeTree and
     * registerTree keep the two in step.
     */
    private final Map<String, ArchiveEntry> entries = new HashMap<>();
    /**
     * Set by every edit and cleared by update and close.
     */
    private boolean modified;

    public ZipArchiveHost(ConnectionRequest request, File archiveFile, boolean readOnly) {
        super(request);
        this.archiveFile = archiveFile;
        this.readOnly = readOnly;
    }

    @Override
    public String getRootPath() {
        return "/";
    }

    /** Reads the archive's entries; does nothing when already open. */
    @Override
    public synchronized void init() throws IOException {
        if (zipFile != null) {
            return;
        }
        // Gives a clear not-found error before ZipFile is asked to open the path.
        if (!archiveFile.isFile()) {
            throw new IOException("ENOENT (No such file or directory): " + archiveFile.getPath());
        }
        try {
            zipFile = new ZipFile(archiveFile);
            load();
        } catch (ZipException | IllegalArgumentException e) {
            // zipFile is already assigned at this point. Without closing it, a failed load would
            // leave init believing the archive is open, and init would never retry.
            closeZip();
            throw new IOException("archive is not a ZIP archive: " + archiveFile.getPath(), e);
        }
    }

    private void load() {
        entries.clear();
        rootEntry = new ArchiveEntry("/", "", true, 0, archiveFile.lastModified());
        entries.put("/", rootEntry);
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        while (e.hasMoreElements()) {
            ZipEntry zipEntry = e.nextElement();
            String path = toPath(zipEntry.getName());
            if (path.equals("/")) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                ensureDirectory(path);
            } else {
                // Archives may hold files without entries for their folders. ensureDirectory
                // creates the missing parents, so "a/b/c.txt" alone yields folders /a and /a/b.
                ArchiveEntry parent = ensureDirectory(PathUtils.getParent(path));
                // getSize is -1 when the size is unknown, and that counts as 0.
                ArchiveEntry entry = new ArchiveEntry(path, PathUtils.getFileName(path), false,
                        Math.max(0, zipEntry.getSize()), zipEntry.getTime());
                // The raw name is kept for reading, since the normalized path may differ from it.
                entry.zipName = zipEntry.getName();
                // A later entry with the same path replaces the earlier one.
                put(parent, entry);
            }
        }
    }

    private ArchiveEntry ensureDirectory(String path) {
        ArchiveEntry entry = entries.get(path);
        // Recursion stops at "/", which load puts in the map first. A file found at the path is
        // replaced by the new folder through put.
        if (entry != null && entry.isDirectory()) {
            return entry;
        }
        ArchiveEntry parent = ensureDirectory(PathUtils.getParent(path));
        ArchiveEntry dir = new ArchiveEntry(path, PathUtils.getFileName(path), true, 0, archiveFile.lastModified());
        put(parent, dir);
        return dir;
    }

    /** Adds an entry under its parent, replacing one with the same path. */
    private void put(ArchiveEntry parent, ArchiveEntry entry) {
        ArchiveEntry old = entries.get(entry.getPath());
        // The old node must leave first. removeTree drops its path from the map, so calling it
        // after the add would remove the new entry from the map instead.
        if (old != null) {
            removeTree(old);
        }
        parent.getChildren().add(entry);
        entries.put(entry.getPath(), entry);
    }

    private void removeTree(ArchiveEntry entry) {
        if (entry.isDirectory()) {
            // Iterates a copy because each recursive call removes the child from this list.
            for (ArchiveEntry child : new ArrayList<>(entry.getChildren())) {
                removeTree(child);
            }
        }
        if (entry.staged != null) {
            // Staged content of removed files is deleted at once.
            entry.staged.delete();
        }
        entries.remove(entry.getPath());
        ArchiveEntry parent = entries.get(PathUtils.getParent(entry.getPath()));
        // The check skips the case where the parent path leads back to the entry itself.
        if (parent != null && parent != entry) {
            parent.getChildren().remove(entry);
        }
    }

    private static String toPath(String name) {
        // Adds a leading slash before normalizing, so "dir/a.txt" becomes "/dir/a.txt"; an empty
        // result means the root.
        String path = PathUtils.normalizePath("/" + name);
        return path.isEmpty() ? "/" : path;
    }

    /** A closed archive opens again, as for a pending copy whose screen has closed it. */
    private ArchiveEntry find(String path) throws StorageException {
        try {
            init();
        } catch (IOException e) {
            throw new StorageException("cannot read " + archiveFile.getPath(), e);
        }
        ArchiveEntry entry = entries.get(toPath(path == null ? "" : path));
        if (entry == null) {
            throw new StorageException("ENOENT: " + path);
        }
        return entry;
    }

    private ArchiveEntry findDirectory(String path) throws StorageException {
        ArchiveEntry dir = find(path);
        if (!dir.isDirectory()) {
            throw new StorageException("not a folder: " + path);
        }
        return dir;
    }

    private void checkWritable() throws StorageException {
        if (!isWritable()) {
            throw new StorageException("archive is read-only: " + archiveFile.getPath());
        }
    }

    @Override
    public synchronized List<FileEntry> list(String dirPath) throws StorageException {
        // Returns a copy, so the caller can keep it while later edits change the folder.
        return new ArrayList<FileEntry>(findDirectory(dirPath).getChildren());
    }

    @Override
    public synchronized FileEntry getFile(String path) throws StorageException {
        return find(path);
    }

    @Override
    public synchronized FileEntry createDirectory(String parentPath, String name) throws StorageException {
        return create(parentPath, name, true);
    }

    @Override
    public synchronized FileEntry createFile(String parentPath, String name) throws StorageException {
        return create(parentPath, name, false);
    }

    private FileEntry create(String parentPath, String name, boolean directory) throws StorageException {
        checkWritable();
        ArchiveEntry parent = findDirectory(parentPath);
        String path = PathUtils.join(parent.getPath(), name);
        if (entries.containsKey(path)) {
            throw new StorageException("already exists: " + path);
        }
        // A new entry has neither a zipName nor a staged file, so it reads as empty until content
        // is written.
        ArchiveEntry entry = new ArchiveEntry(path, name, directory, 0, System.currentTimeMillis());
        put(parent, entry);
        modified = true;
        return entry;
    }

    @Override
    public synchronized FileEntry rename(FileEntry entry, String newName) throws StorageException {
        checkWritable();
        ArchiveEntry old = find(entry.getPath());
        if (old == rootEntry) {
            throw new StorageException("cannot rename the archive root");
        }
        // Renaming keeps the entry in its folder. Because each node carries its full path, the
        // whole subtree is rebuilt under the new path.
        ArchiveEntry parent = findDirectory(PathUtils.getParent(old.getPath()));
        String path = PathUtils.join(parent.getPath(), newName);
        if (entries.containsKey(path)) {
            throw new StorageException("already exists: " + path);
        }
        // copyTree runs before removeTree because it moves the staged files onto the copy, and
        // removing the old tree first would delete them. zipName moves too, so unchanged content
        // still reads from the archive until update.
        ArchiveEntry renamed = copyTree(old, path);
        removeTree(old);
        parent.getChildren().add(renamed);
        registerTree(renamed);
        modified = true;
        return renamed;
    }

    /** The copy takes over the staged files, so removing the old tree keeps them. */
    private ArchiveEntry copyTree(ArchiveEntry from, String path) {
        ArchiveEntry copy = new ArchiveEntry(path, PathUtils.getFileName(path), from.isDirectory(),
                from.getLength(), from.lastModified());
        copy.zipName = from.zipName;
        copy.staged = from.staged;
        from.staged = null;
        if (from.isDirectory()) {
            for (ArchiveEntry child : from.getChildren()) {
                copy.getChildren().add(copyTree(child, PathUtils.join(path, child.getName())));
            }
        }
        return copy;
    }

    private void registerTree(ArchiveEntry entry) {
        entries.put(entry.getPath(), entry);
        if (entry.isDirectory()) {
            for (ArchiveEntry child : entry.getChildren()) {
                registerTree(child);
            }
        }
    }

    @Override
    public synchronized void delete(FileEntry entry) throws StorageException {
        checkWritable();
        ArchiveEntry old = find(entry.getPath());
        if (old == rootEntry) {
            throw new StorageException("cannot delete the archive root");
        }
        // Staged content is deleted now, and content from the archive is simply not written by the
        // next update.
        removeTree(old);
        modified = true;
    }

    @Override
    public synchronized InputStream openInputStream(FileEntry entry) throws StorageException {
        ArchiveEntry file = find(entry.getPath());
        if (file.isDirectory()) {
            throw new StorageException("not a file: " + entry.getPath());
        }
        try {
            // Content comes from the staged file first, then from the archive by zipName. An entry
            // with neither, or whose name is gone from the archive, reads as empty.
            if (file.staged != null) {
                return new FileInputStream(file.staged);
            }
            if (file.zipName != null) {
                ZipEntry zipEntry = zipFile.getEntry(file.zipName);
                if (zipEntry != null) {
                    // This stream reads from the open ZipFile, and closing the ZipFile also closes
                    // the streams it gave out.
                    return zipFile.getInputStream(zipEntry);
                }
            }
            return new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            throw new StorageException("cannot read " + entry.getPath(), e);
        }
    }

    /** The content goes to a staged file and becomes the entry when the stream is closed. */
    @Override
    public synchronized OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        checkWritable();
        final ArchiveEntry parent = findDirectory(parentPath);
        final String path = PathUtils.join(parent.getPath(), name);
        ArchiveEntry existing = entries.get(path);
        // An existing file of that name is allowed and is replaced when the stream closes.
        if (existing != null && existing.isDirectory()) {
            throw new StorageException("a folder has this name: " + path);
        }
        final File staged;
        try {
            // The temp file lives in the app cache folder, or in java.io.tmpdir when there is no
            // context.
            staged = File.createTempFile("zipentry", ".tmp", getStagingDir());
            return new FileOutputStream(staged) {
                private boolean closed;

                @Override
                public void close() throws IOException {
                    super.close();
                    // The entry is added only on the first close, so closing twice adds it once. A
                    // stream that is never closed leaves its temp file behind and adds nothing.
                    if (!closed) {
                        closed = true;
                        addStaged(parent, path, staged);
                    }
                }
            };
        } catch (IOException e) {
            throw new StorageException("cannot write " + path, e);
        }
    }

    private synchronized void addStaged(ArchiveEntry parent, String path, File staged) {
        // Runs from the stream's close, possibly on another thread, so it takes the host lock. The
        // size is read after writing has ended.
        ArchiveEntry file = new ArchiveEntry(path, PathUtils.getFileName(path), false, staged.length(),
                System.currentTimeMillis());
        file.staged = staged;
        put(parent, file);
        modified = true;
    }

    private static File getStagingDir() {
        Context context = LocationManager.getContext();
        return context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
    }

    /** False for a temp-file archive and for an archive file that cannot be written. */
    @Override
    public boolean isWritable() {
        return !readOnly && archiveFile.canWrite();
    }

    @Override
    public Object getHandler() {
        return this;
    }

    @Override
    public synchronized boolean isModified() {
        return modified;
    }

    @Override
    public synchronized boolean update() throws NotEnoughSpaceException, StorageException {
        if (zipFile == null) {
            throw new StorageException("archive is not open: " + archiveFile.getPath());
        }
        File dir = archiveFile.getAbsoluteFile().getParentFile();
        List<File> staged = new ArrayList<>();
        collectStaged(rootEntry, staged);
        // The new archive is written beside the old one before replacing it, so the space needed
        // is the old archive plus all staged content. For example, a 50 MB archive with 10 MB
        // staged needs 60 MB free in its folder.
        long needed = archiveFile.length();
        for (File f : staged) {
            needed += f.length();
        }
        if (dir.getUsableSpace() < needed) {
            throw new NotEnoughSpaceException("not enough space to update " + archiveFile.getPath());
        }
        File tmp = new File(dir, archiveFile.getName() + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            for (ArchiveEntry child : rootEntry.getChildren()) {
                write(out, child);
            }
        } catch (IOException e) {
            // On failure the old archive is untouched and the partial copy is removed.
            tmp.delete();
            throw new StorageException("cannot write " + archiveFile.getPath(), e);
        }
        // Closed only after writing, because write reads unchanged content through zipFile.
        closeZip();
        if (!tmp.renameTo(archiveFile)) {
            // If the rename cannot replace the old archive, the old archive is deleted and the
            // rename is tried once more.
            archiveFile.delete();
            if (!tmp.renameTo(archiveFile)) {
                throw new StorageException("cannot replace " + archiveFile.getPath());
            }
        }
        // The staged content is now in the archive, so the temp files are deleted.
        for (File f : staged) {
            f.delete();
        }
        modified = false;
        try {
            // Reloading rebuilds the tree from the new archive, so every entry gets a zipName in
            // it and none has staged content.
            init();
        } catch (IOException e) {
            throw new StorageException("cannot read " + archiveFile.getPath(), e);
        }
        return true;
    }

    private void write(ZipOutputStream out, ArchiveEntry entry) throws IOException {
        // Takes the path without its leading slash. Folders get a trailing "/", which marks an
        // entry as a directory in ZIP, and each is written before its children.
        String name = entry.getPath().substring(1);
        ZipEntry zipEntry = new ZipEntry(entry.isDirectory() ? name + "/" : name);
        zipEntry.setTime(entry.lastModified());
        out.putNextEntry(zipEntry);
        if (!entry.isDirectory()) {
            // openInputStream re-enters the host lock that update already holds, which Java
            // monitors allow.
            try (InputStream in = openInputStream(entry)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (StorageException e) {
                // Wrapped so that update's catch handles it like any other write error.
                throw new IOException(e.getMessage(), e);
            }
        }
        out.closeEntry();
        if (entry.isDirectory()) {
            for (ArchiveEntry child : entry.getChildren()) {
                write(out, child);
            }
        }
    }

    private static void collectStaged(ArchiveEntry entry, List<File> out) {
        if (entry.staged != null) {
            out.add(entry.staged);
        }
        if (entry.isDirectory()) {
            for (ArchiveEntry child : entry.getChildren()) {
                collectStaged(child, out);
            }
        }
    }

    /** Closes the archive and drops changes not written by update(). */
    @Override
    public synchronized void close() {
        // Removing the whole tree deletes every staged temp file, dropping unsaved content.
        if (rootEntry != null) {
            removeTree(rootEntry);
        }
        closeZip();
        entries.clear();
        rootEntry = null;
        modified = false;
    }

    private void closeZip() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
            }
            // Reset even when close fails, so init can open the archive again.
            zipFile = null;
        }
    }
}
