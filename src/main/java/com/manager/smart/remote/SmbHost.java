package com.manager.smart.remote;

import android.text.TextUtils;

import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * A saved Windows share server (jcifs, SMB1). Paths are "/share/dir/file"; "/" lists the shares.
 * Without a host (SMB key 0) the host stands for the local network, whose top lists the
 * workgroups.
 */
public class SmbHost extends ServerHost {
    private final NtlmPasswordAuthentication auth;

    public SmbHost(ConnectionRequest request, ConnectionInfo info) {
        super(request, info);
        // An empty or null user name means an anonymous login; the domain is passed as saved.
        auth = TextUtils.isEmpty(info.getUsername()) ? NtlmPasswordAuthentication.ANONYMOUS
                : new NtlmPasswordAuthentication(info.getDomain(), info.getUsername(), password());
    }

    @Override
    public void init() throws IOException {
        // With no host there is no root to connect to, so init does nothing.
        if (!TextUtils.isEmpty(info.getHost())) {
            file(getRootPath(), true).connect();
        }
    }

    /** The jcifs file for a path; folders (and shares) need a trailing slash. */
    private SmbFile file(String path, boolean directory) throws IOException {
        StringBuilder url = new StringBuilder("smb://");
        if (!TextUtils.isEmpty(info.getHost())) {
            url.append(info.getHost());
            if (info.getPort() > 0) {
                url.append(':').append(info.getPort());
            }
        }
        // Null or empty paths mean the root, and a missing leading slash is added, so the next
        // step always sees a path starting with "/".
        String p = path == null || path.isEmpty() ? "/" : path;
        p = p.startsWith("/") ? p : "/" + p;
        // without a host the first segment names a workgroup or server: "smb://NAME/..."
        url.append(TextUtils.isEmpty(info.getHost()) ? p.substring(1) : p);
        // Only folders get the slash; file URLs are left as built.
        if (directory && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        return new SmbFile(url.toString(), auth);
    }

    private static String name(SmbFile f) {
        String name = f.getName();
        // Strips the trailing slash that jcifs puts on folder and share names, e.g. "docs/"
        // becomes "docs", so names and joined paths carry none.
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private static FileEntry toEntry(String path, SmbFile f) throws IOException {
        String name = name(f);
        boolean dir = f.isDirectory();
        // Folders report size 0 rather than whatever length jcifs gives them.
        FileEntry entry = FileEntry.create(path, name, dir, dir ? 0 : f.length(), f.lastModified());
        // administrative shares such as "C$" are hidden
        entry.setHidden(name.startsWith(".") || name.endsWith("$"));
        return entry;
    }

    @Override
    public List<FileEntry> list(String dirPath) throws StorageException {
        return call(dirPath, new Call<List<FileEntry>>() {
            @Override
            public List<FileEntry> call() throws Exception {
                List<FileEntry> entries = new ArrayList<>();
                for (SmbFile f : file(dirPath, true).listFiles()) {
                    // Each child's path is built from dirPath and its trimmed name rather than
                    // taken from the jcifs URL.
                    entries.add(toEntry(PathUtils.join(dirPath, name(f)), f));
                }
                return entries;
            }
        });
    }

    @Override
    public FileEntry getFile(String path) throws StorageException {
        return call(path, new Call<FileEntry>() {
            @Override
            public FileEntry call() throws Exception {
                SmbFile f = file(path, false);
                // A missing item is reported as a StorageException, which call passes through
                // unchanged rather than wrapping.
                if (!f.exists()) {
                    throw new StorageException(path + " not found");
                }
                return toEntry(path, f);
            }
        });
    }

    @Override
    public FileEntry createDirectory(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        run(path, new Op() {
            @Override
            public void run() throws Exception {
                // true gives the URL its trailing slash, as a folder URL needs.
                file(path, true).mkdir();
            }
        });
        return getFile(path);
    }

    @Override
    public FileEntry createFile(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        run(path, new Op() {
            @Override
            public void run() throws Exception {
                file(path, false).createNewFile();
            }
        });
        return getFile(path);
    }

    @Override
    public FileEntry rename(FileEntry entry, String newName) throws StorageException {
        String path = PathUtils.join(entry.getParentPath(), newName);
        // Both URLs use the entry's folder flag, so source and target agree on the trailing slash.
        boolean dir = entry.isDirectory();
        run(entry.getPath(), new Op() {
            @Override
            public void run() throws Exception {
                file(entry.getPath(), dir).renameTo(file(path, dir));
            }
        });
        return getFile(path);
    }

    /** jcifs deletes a folder with everything in it. */
    @Override
    public void delete(FileEntry entry) throws StorageException {
        run(entry.getPath(), new Op() {
            @Override
            public void run() throws Exception {
                // The folder flag adds the trailing slash that a folder URL needs.
                file(entry.getPath(), entry.isDirectory()).delete();
            }
        });
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        return call(entry.getPath(), new Call<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                // The jcifs stream is returned as is, with no closing wrapper; closing it is up to
                // the caller.
                return file(entry.getPath(), false).getInputStream();
            }
        });
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        return call(path, new Call<OutputStream>() {
            @Override
            public OutputStream call() throws Exception {
                // The target is a file, so its URL gets no trailing slash.
                return file(path, false).getOutputStream();
            }
        });
    }
}
