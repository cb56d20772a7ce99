package com.manager.smart.remote;

import android.text.TextUtils;

import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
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
 * The domain comes from the ConnectionInfo (ServerDialog splits "DOMAIN\\user"). Without a host
 * (SMB key 0) the host stands for the local network, whose top lists the workgroups.
 */
public class SmbHost extends FileManagerHost {
    private final ConnectionInfo info;
    private final NtlmPasswordAuthentication auth;

    public SmbHost(ConnectionRequest request, ConnectionInfo info) {
        super(request);
        this.info = info;
        if (TextUtils.isEmpty(info.getUsername())) {
            auth = NtlmPasswordAuthentication.ANONYMOUS;
        } else {
            auth = new NtlmPasswordAuthentication(info.getDomain(), info.getUsername(),
                    info.getPassword() == null ? "" : info.getPassword());
        }
    }

    @Override
    public String getRootPath() {
        return TextUtils.isEmpty(info.getPath()) ? "/" : info.getPath();
    }

    /** Checks that the server answers and takes the login. */
    @Override
    public void init() throws IOException {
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
        String p = path == null || path.isEmpty() ? "/" : path;
        p = p.startsWith("/") ? p : "/" + p;
        // without a host the first segment names a workgroup or server: "smb://NAME/..."
        url.append(TextUtils.isEmpty(info.getHost()) ? p.substring(1) : p);
        if (directory && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        return new SmbFile(url.toString(), auth);
    }

    private static StorageException fail(String path, IOException e) {
        return new StorageException(path + ": " + e.getMessage(), e);
    }

    private static FileEntry toEntry(String path, SmbFile f) throws IOException {
        String name = f.getName();
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        boolean dir = f.isDirectory();
        FileEntry entry = FileEntry.create(path, name, dir, dir ? 0 : f.length(), f.lastModified());
        // administrative shares such as "C$" are hidden
        entry.setHidden(name.startsWith(".") || name.endsWith("$"));
        return entry;
    }

    @Override
    public List<FileEntry> list(String dirPath) throws StorageException {
        try {
            SmbFile[] files = file(dirPath, true).listFiles();
            List<FileEntry> entries = new ArrayList<FileEntry>();
            for (SmbFile f : files) {
                String name = f.getName();
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                entries.add(toEntry(PathUtils.join(dirPath, name), f));
            }
            return entries;
        } catch (IOException e) {
            throw fail(dirPath, e);
        }
    }

    @Override
    public FileEntry getFile(String path) throws StorageException {
        try {
            SmbFile f = file(path, false);
            if (!f.exists()) {
                throw new StorageException(path + " not found");
            }
            return toEntry(path, f);
        } catch (IOException e) {
            throw fail(path, e);
        }
    }

    @Override
    public FileEntry createDirectory(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            file(path, true).mkdir();
        } catch (IOException e) {
            throw fail(path, e);
        }
        return getFile(path);
    }

    @Override
    public FileEntry createFile(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            file(path, false).createNewFile();
        } catch (IOException e) {
            throw fail(path, e);
        }
        return getFile(path);
    }

    @Override
    public FileEntry rename(FileEntry entry, String newName) throws StorageException {
        String path = PathUtils.join(entry.getParentPath(), newName);
        try {
            file(entry.getPath(), entry.isDirectory()).renameTo(file(path, entry.isDirectory()));
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
        return getFile(path);
    }

    /** jcifs deletes a folder with everything in it. */
    @Override
    public void delete(FileEntry entry) throws StorageException {
        try {
            file(entry.getPath(), entry.isDirectory()).delete();
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        try {
            return file(entry.getPath(), false).getInputStream();
        } catch (IOException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            return file(path, false).getOutputStream();
        } catch (IOException e) {
            throw fail(path, e);
        }
    }
}
