/*
 * Reaches an SFTP server through JSch with a password login. One session and one shared channel
 * are kept and reopened on demand by init, which sftp() calls before each directory operation;
 * those operations are synchronized, so one thread at a time uses the shared channel. Failures
 * come back as StorageException through call and run from ServerHost. Each opened file stream gets
 * its own channel on the same session, disconnected when the stream is closed, so a transfer can
 * go on while the shared channel serves listings.
 */
package com.manager.smart.remote;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import java.io.ByteArrayInputStream;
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
public class SftpHost extends ServerHost {
    /**
     * Used both for the session connect and for each channel connect.
     */
    private static final int TIMEOUT_MS = 15000;

    private Session session;
    private ChannelSftp channel;

    public SftpHost(ConnectionRequest request, ConnectionInfo info) {
        super(request, info);
    }

    @Override
    public synchronized void init() throws IOException {
        // Reuses the connection only when both the channel and the session are still up; otherwise
        // both are torn down and rebuilt.
        if (channel != null && channel.isConnected() && session.isConnected()) {
            return;
        }
        close();
        try {
            session = new JSch().getSession(info.getUsername(), info.getHost(),
                    info.getPort() > 0 ? info.getPort() : 22);
            session.setPassword(password());
            // the server's key is not known beforehand
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT_MS);
            channel = newChannel();
        } catch (JSchException e) {
            // Drops a session that connected before the channel failed, so the next init starts
            // from nothing.
            close();
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // Channel before session, since channels run on the session; does nothing when nothing is
        // open.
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
        // Opens a new channel on the current session, so the session must already be connected.
        ChannelSftp c = (ChannelSftp) session.openChannel("sftp");
        c.connect(TIMEOUT_MS);
        return c;
    }

    private ChannelSftp sftp() throws StorageException {
        // The IOException from init carries no path, so the failure is reported without one.
        try {
            init();
            return channel;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    private static FileEntry toEntry(String path, String name, SftpATTRS attrs) {
        // Folders get size 0; the SFTP mtime is in seconds and the 1000L operand widens it to long
        // before scaling to milliseconds, e.g. 1500 becomes 1500000.
        return FileEntry.create(path, name, attrs.isDir(), attrs.isDir() ? 0 : attrs.getSize(),
                attrs.getMTime() * 1000L);
    }

    @Override
    public synchronized List<FileEntry> list(String dirPath) throws StorageException {
        ChannelSftp c = sftp();
        List<FileEntry> entries = new ArrayList<>();
        // ls returns a raw Vector, hence the Object loop variable and the cast.
        for (Object o : call(dirPath, new Call<Vector<ChannelSftp.LsEntry>>() {
            @Override
            public Vector<ChannelSftp.LsEntry> call() throws Exception {
                return c.ls(dirPath);
            }
        })) {
            ChannelSftp.LsEntry item = (ChannelSftp.LsEntry) o;
            String name = item.getFilename();
            // The current and parent entries that ls can include are skipped, so callers see only
            // real children.
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            String path = PathUtils.join(dirPath, name);
            SftpATTRS attrs = item.getAttrs();
            // ls reports the link itself; stat follows it, so a link to a folder is listed as a
            // folder with the target's size and time.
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
    }

    @Override
    public synchronized FileEntry getFile(String path) throws StorageException {
        return toEntry(path, PathUtils.getName(path), call(path, new Call<SftpATTRS>() {
            @Override
            public SftpATTRS call() throws Exception {
                // sftp() runs inside call, so a StorageException from reconnecting passes through
                // unchanged, while an SftpException from stat gets the path.
                return sftp().stat(path);
            }
        }));
    }

    @Override
    public synchronized FileEntry createDirectory(String parentPath, String name)
            throws StorageException {
        String path = PathUtils.join(parentPath, name);
        run(path, new Op() {
            @Override
            public void run() throws Exception {
                sftp().mkdir(path);
            }
        });
        return getFile(path);
    }

    @Override
    public synchronized FileEntry createFile(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        run(path, new Op() {
            @Override
            public void run() throws Exception {
                // Uploading an empty stream creates a zero-length file.
                sftp().put(new ByteArrayInputStream(new byte[0]), path);
            }
        });
        return getFile(path);
    }

    @Override
    public synchronized FileEntry rename(FileEntry entry, String newName) throws StorageException {
        // The new name stays in the same parent folder.
        String path = PathUtils.join(entry.getParentPath(), newName);
        run(entry.getPath(), new Op() {
            @Override
            public void run() throws Exception {
                sftp().rename(entry.getPath(), path);
            }
        });
        return getFile(path);
    }

    @Override
    public synchronized void delete(FileEntry entry) throws StorageException {
        // Children are deleted first, recursively, so rmdir is only called on a folder that has
        // just been emptied.
        if (entry.isDirectory()) {
            for (FileEntry child : list(entry.getPath())) {
                delete(child);
            }
            run(entry.getPath(), new Op() {
                @Override
                public void run() throws Exception {
                    sftp().rmdir(entry.getPath());
                }
            });
        } else {
            run(entry.getPath(), new Op() {
                @Override
                public void run() throws Exception {
                    sftp().rm(entry.getPath());
                }
            });
        }
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        // Not synchronized itself: streamChannel holds the lock only while the channel is opened,
        // and the returned stream then uses its own channel.
        ChannelSftp c = streamChannel();
        try {
            // Nothing to do after the stream closes; the second closer disconnects the stream's
            // channel even if closing the stream failed.
            return closing(c.get(entry.getPath()), new Closer() {
                @Override
                public void close() {
                }
            }, new Closer() {
                @Override
                public void close() {
                    c.disconnect();
                }
            });
        } catch (SftpException e) {
            // No stream will own the channel, so it is disconnected here.
            c.disconnect();
            throw fail(entry.getPath(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        ChannelSftp c = streamChannel();
        String path = PathUtils.join(parentPath, name);
        try {
            // OVERWRITE replaces an existing file's contents rather than appending or resuming.
            return closing(c.put(path, ChannelSftp.OVERWRITE), new Closer() {
                @Override
                public void close() {
                }
            }, new Closer() {
                @Override
                public void close() {
                    c.disconnect();
                }
            });
        } catch (SftpException e) {
            c.disconnect();
            throw fail(path, e);
        }
    }

    private synchronized ChannelSftp streamChannel() throws StorageException {
        // Called only to make sure the session is connected; the shared channel it returns is not
        // used.
        sftp();
        try {
            return newChannel();
        } catch (JSchException e) {
            throw fail(e);
        }
    }
}
