package com.manager.smart.remote;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A saved SFTP server (JSch), logged in with user name and password. One SSH session per host;
 * each file stream runs on an SFTP channel of its own.
 */
public class SftpHost extends FileManagerHost {
    private static final int TIMEOUT_MS = 15000;

    private final ConnectionInfo info;
    private Session session;
    private ChannelSftp channel;

    public SftpHost(ConnectionRequest request, ConnectionInfo info) {
        super(request);
        this.info = info;
    }

    @Override
    public String getRootPath() {
        return TextUtils.isEmpty(info.getPath()) ? "/" : info.getPath();
    }

    @Override
    public synchronized void init() throws IOException {
        if (channel != null && channel.isConnected() && session.isConnected()) {
            return;
        }
        close();
        try {
            Session s = new JSch().getSession(info.getUsername(), info.getHost(),
                    info.getPort() > 0 ? info.getPort() : 22);
            s.setPassword(info.getPassword() == null ? "" : info.getPassword());
            // the server's key is not known beforehand
            s.setConfig("StrictHostKeyChecking", "no");
            s.connect(TIMEOUT_MS);
            session = s;
            channel = newChannel();
        } catch (JSchException e) {
            close();
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    private ChannelSftp newChannel() throws JSchException {
        ChannelSftp c = (ChannelSftp) session.openChannel("sftp");
        c.connect(TIMEOUT_MS);
        return c;
    }

    private ChannelSftp sftp() throws StorageException {
        try {
            init();
            return channel;
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    private static StorageException fail(String path, Exception e) {
        return new StorageException(path + ": " + e.getMessage(), e);
    }

    private static FileEntry toEntry(String path, String name, SftpATTRS attrs) {
        return FileEntry.create(path, name, attrs.isDir(), attrs.isDir() ? 0 : attrs.getSize(),
                attrs.getMTime() * 1000L);
    }

    @Override
    public synchronized List<FileEntry> list(String dirPath) throws StorageException {
        ChannelSftp c = sftp();
        try {
            Vector<?> items = c.ls(dirPath);
            List<FileEntry> entries = new ArrayList<FileEntry>();
            for (Object o : items) {
                ChannelSftp.LsEntry item = (ChannelSftp.LsEntry) o;
                String name = item.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                String path = PathUtils.join(dirPath, name);
                SftpATTRS attrs = item.getAttrs();
                if (attrs.isLink()) {
                    try {
                        attrs = c.stat(path);
                    } catch (SftpException ignored) {
                        // a dangling link is listed as the link itself
                    }
                }
                entries.add(toEntry(path, name, attrs));
            }
            return entries;
        } catch (SftpException e) {
            throw fail(dirPath, e);
        }
    }

    @Override
    public synchronized FileEntry getFile(String path) throws StorageException {
        try {
            return toEntry(path, PathUtils.getName(path), sftp().stat(path));
        } catch (SftpException e) {
            throw fail(path, e);
        }
    }

    @Override
    public synchronized FileEntry createDirectory(String parentPath, String name)
            throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            sftp().mkdir(path);
        } catch (SftpException e) {
            throw fail(path, e);
        }
        return getFile(path);
    }

    @Override
    public synchronized FileEntry createFile(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        try {
            sftp().put(new ByteArrayInputStream(new byte[0]), path);
        } catch (SftpException e) {
            throw fail(path, e);
        }
        return getFile(path);
    }

    @Override
    public synchronized FileEntry rename(FileEntry entry, String newName) throws StorageException {
        String path = PathUtils.join(entry.getParentPath(), newName);
        try {
            sftp().rename(entry.getPath(), path);
        } catch (SftpException e) {
            throw fail(entry.getPath(), e);
        }
        return getFile(path);
    }

    @Override
    public synchronized void delete(FileEntry entry) throws StorageException {
        try {
            if (entry.isDirectory()) {
                for (FileEntry child : list(entry.getPath())) {
                    delete(child);
                }
                sftp().rmdir(entry.getPath());
            } else {
                sftp().rm(entry.getPath());
            }
        } catch (SftpException e) {
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        final ChannelSftp c = streamChannel();
        try {
            return new FilterInputStream(c.get(entry.getPath())) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        c.disconnect();
                    }
                }
            };
        } catch (SftpException e) {
            c.disconnect();
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        final ChannelSftp c = streamChannel();
        String path = PathUtils.join(parentPath, name);
        try {
            return new FilterOutputStream(c.put(path, ChannelSftp.OVERWRITE)) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        c.disconnect();
                    }
                }
            };
        } catch (SftpException e) {
            c.disconnect();
            throw fail(path, e);
        }
    }

    private synchronized ChannelSftp streamChannel() throws StorageException {
        sftp();
        try {
            return newChannel();
        } catch (JSchException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }
}
