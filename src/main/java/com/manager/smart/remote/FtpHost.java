package com.manager.smart.remote;

import android.text.TextUtils;

import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved FTP or FTPS server (commons-net). Active or passive mode, implicit or explicit TLS and
 * the control charset come from the ConnectionInfo. The session is opened on first use; every
 * file stream gets a connection of its own so that listing can go on while it is open.
 */
public class FtpHost extends FileManagerHost {
    private static final int TIMEOUT_MS = 15000;

    private final ConnectionInfo info;
    private FTPClient client;

    public FtpHost(ConnectionRequest request, ConnectionInfo info) {
        super(request);
        this.info = info;
    }

    @Override
    public String getRootPath() {
        return TextUtils.isEmpty(info.getPath()) ? "/" : info.getPath();
    }

    @Override
    public synchronized void init() throws IOException {
        if (client == null || !client.isConnected()) {
            client = connect();
        }
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            quit(client);
            client = null;
        }
    }

    private FTPClient connect() throws IOException {
        FTPClient c = info.isSecure() ? new FTPSClient(info.isImplicit()) : new FTPClient();
        if (!TextUtils.isEmpty(info.getCharset())) {
            c.setControlEncoding(info.getCharset());
        }
        c.setConnectTimeout(TIMEOUT_MS);
        c.setDefaultTimeout(TIMEOUT_MS);
        int port = info.getPort() > 0 ? info.getPort()
                : info.isSecure() && info.isImplicit() ? 990 : 21;
        try {
            c.connect(info.getHost(), port);
            if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw new IOException(reply(c));
            }
            String user = TextUtils.isEmpty(info.getUsername()) ? "anonymous" : info.getUsername();
            String pass = info.getPassword() == null ? "" : info.getPassword();
            if (!c.login(user, pass)) {
                throw new IOException(reply(c));
            }
            if (c instanceof FTPSClient) {
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");
            }
            c.setFileType(FTP.BINARY_FILE_TYPE);
            if (info.isActive()) {
                c.enterLocalActiveMode();
            } else {
                c.enterLocalPassiveMode();
            }
            c.setListHiddenFiles(true);
            return c;
        } catch (IOException e) {
            quit(c);
            throw e;
        }
    }

    private static void quit(FTPClient c) {
        try {
            if (c.isConnected()) {
                c.logout();
            }
        } catch (IOException ignored) {
        }
        try {
            c.disconnect();
        } catch (IOException ignored) {
        }
    }

    private static String reply(FTPClient c) {
        String s = c.getReplyString();
        return s != null ? s.trim() : "FTP error " + c.getReplyCode();
    }

    private FTPClient session() throws StorageException {
        try {
            init();
            return client;
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    private FileEntry toEntry(String dir, FTPFile f) {
        long time = f.getTimestamp() != null ? f.getTimestamp().getTimeInMillis() : 0;
        return FileEntry.create(PathUtils.join(dir, f.getName()), f.getName(), f.isDirectory(),
                f.isDirectory() ? 0 : f.getSize(), time);
    }

    @Override
    public synchronized List<FileEntry> list(String dirPath) throws StorageException {
        FTPClient c = session();
        try {
            if (!c.changeWorkingDirectory(dirPath)) {
                throw new StorageException(dirPath + ": " + reply(c));
            }
            FTPFile[] files = c.listFiles();
            List<FileEntry> entries = new ArrayList<FileEntry>();
            for (FTPFile f : files) {
                if (f == null || ".".equals(f.getName()) || "..".equals(f.getName())) {
                    continue;
                }
                entries.add(toEntry(dirPath, f));
            }
            return entries;
        } catch (IOException e) {
            close();
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized FileEntry getFile(String path) throws StorageException {
        String parent = PathUtils.getParent(path);
        String name = PathUtils.getName(path);
        if (TextUtils.isEmpty(name) || "/".equals(path)) {
            session();
            return new FileEntry("/", "", true, 0, 0);
        }
        for (FileEntry e : list(parent)) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        throw new StorageException(path + " not found");
    }

    @Override
    public synchronized FileEntry createDirectory(String parentPath, String name)
            throws StorageException {
        FTPClient c = session();
        String path = PathUtils.join(parentPath, name);
        try {
            if (!c.makeDirectory(path)) {
                throw new StorageException(path + ": " + reply(c));
            }
        } catch (IOException e) {
            close();
            throw new StorageException(e.getMessage(), e);
        }
        return new FileEntry(path, name, true, 0, System.currentTimeMillis());
    }

    @Override
    public synchronized FileEntry createFile(String parentPath, String name) throws StorageException {
        FTPClient c = session();
        String path = PathUtils.join(parentPath, name);
        try {
            if (!c.storeFile(path, new ByteArrayInputStream(new byte[0]))) {
                throw new StorageException(path + ": " + reply(c));
            }
        } catch (IOException e) {
            close();
            throw new StorageException(e.getMessage(), e);
        }
        return FileEntry.create(path, name, false, 0, System.currentTimeMillis());
    }

    @Override
    public synchronized FileEntry rename(FileEntry entry, String newName) throws StorageException {
        FTPClient c = session();
        String path = PathUtils.join(entry.getParentPath(), newName);
        try {
            if (!c.rename(entry.getPath(), path)) {
                throw new StorageException(entry.getPath() + ": " + reply(c));
            }
        } catch (IOException e) {
            close();
            throw new StorageException(e.getMessage(), e);
        }
        return FileEntry.create(path, newName, entry.isDirectory(), entry.getLength(),
                entry.lastModified());
    }

    @Override
    public synchronized void delete(FileEntry entry) throws StorageException {
        FTPClient c = session();
        try {
            if (entry.isDirectory()) {
                for (FileEntry child : list(entry.getPath())) {
                    delete(child);
                }
                // a server will not remove its working folder
                c.changeWorkingDirectory(entry.getParentPath());
                if (!c.removeDirectory(entry.getPath())) {
                    throw new StorageException(entry.getPath() + ": " + reply(c));
                }
            } else if (!c.deleteFile(entry.getPath())) {
                throw new StorageException(entry.getPath() + ": " + reply(c));
            }
        } catch (IOException e) {
            close();
            throw new StorageException(e.getMessage(), e);
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        final FTPClient c;
        InputStream in;
        try {
            c = connect();
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
        try {
            in = c.retrieveFileStream(entry.getPath());
            if (in == null) {
                throw new IOException(entry.getPath() + ": " + reply(c));
            }
        } catch (IOException e) {
            quit(c);
            throw new StorageException(e.getMessage(), e);
        }
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                    c.completePendingCommand();
                } finally {
                    quit(c);
                }
            }
        };
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        final FTPClient c;
        OutputStream out;
        String path = PathUtils.join(parentPath, name);
        try {
            c = connect();
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
        try {
            out = c.storeFileStream(path);
            if (out == null) {
                throw new IOException(path + ": " + reply(c));
            }
        } catch (IOException e) {
            quit(c);
            throw new StorageException(e.getMessage(), e);
        }
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                    if (!c.completePendingCommand()) {
                        throw new IOException(reply(c));
                    }
                } finally {
                    quit(c);
                }
            }
        };
    }
}
