/*
 * Talks FTP or FTPS to a saved server over one shared control connection for listing and edits,
 * plus a new connection for each opened file stream. connect picks the client type, encoding,
 * timeouts and port, logs in, then sets binary transfers, active or passive mode and hidden-file
 * listing, and it disconnects before rethrowing any failure. Work on the shared session runs in
 * ftp under the instance lock: it connects on demand, turns a false or null answer into an error
 * carrying the server's reply, and drops the session on IOException so that the next call
 * reconnects. Stream methods return streams whose close finishes the transfer and quits their own
 * connection.
 */
package com.manager.smart.remote;

import android.text.TextUtils;

import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileEntry;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved FTP or FTPS server (commons-net). Every file stream gets a connection of its own so
 * that listing can go on while it is open.
 */
public class FtpHost extends ServerHost {
    private static final int TIMEOUT_MS = 15000;

    /**
     * The shared session: null before init and after close, and replaced when found disconnected.
     */
    private FTPClient client;

    public FtpHost(ConnectionRequest request, ConnectionInfo info) {
        super(request, info);
    }

    @Override
    public synchronized void init() throws IOException {
        // Reconnects whenever the control connection has dropped, not only on first use.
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
        return connect(info.getCharset());
    }

    private FTPClient connect(String charset) throws IOException {
        // Implicit FTPS starts TLS as the socket opens; explicit FTPS negotiates it on the plain
        // connection.
        FTPClient c = info.isSecure() ? new FTPSClient(info.isImplicit()) : new FTPClient();
        if (!TextUtils.isEmpty(charset)) {
            c.setControlEncoding(charset);
        } else {
            // "Auto": UTF-8 names when the server offers them
            c.setAutodetectUTF8(true);
        }
        // Connect timeout bounds opening the socket, and default timeout bounds reads on the
        // control connection; both are 15 s.
        c.setConnectTimeout(TIMEOUT_MS);
        c.setDefaultTimeout(TIMEOUT_MS);
        // A port of 0 or less means the protocol default: 990 for implicit FTPS, 21 for plain FTP
        // or explicit FTPS.
        int port = info.getPort() > 0 ? info.getPort()
                : info.isSecure() && info.isImplicit() ? 990 : 21;
        try {
            c.connect(info.getHost(), port);
            // A greeting that is not a positive completion fails with the server's text.
            if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw new IOException(reply(c));
            }
            // An empty user name logs in as anonymous, with whatever password() gives.
            String user = TextUtils.isEmpty(info.getUsername()) ? "anonymous" : info.getUsername();
            if (!c.login(user, password())) {
                throw new IOException(reply(c));
            }
            // a server that answers FEAT only after login is asked again, then met in UTF-8
            if (TextUtils.isEmpty(charset) && !"UTF-8".equals(c.getControlEncoding()) && c.hasFeature("UTF8")) {
                // Recurses at most once: the second call passes "UTF-8", so this test fails there.
                // The first session is ended before the second opens.
                quit(c);
                return connect("UTF-8");
            }
            // PBSZ 0 and PROT P ask for encrypted data connections too, not only an encrypted
            // control channel.
            if (c instanceof FTPSClient) {
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");
            }
            // Binary type transfers files byte for byte, with no line-ending conversion.
            c.setFileType(FTP.BINARY_FILE_TYPE);
            if (info.isActive()) {
                c.enterLocalActiveMode();
            } else {
                // Passive mode has the client open each data connection to the server.
                c.enterLocalPassiveMode();
            }
            // Makes listFiles send LIST -a, so dot-files are included where the server supports
            // that.
            c.setListHiddenFiles(true);
            return c;
        } catch (IOException e) {
            // A half-set-up client is closed before the error goes up, so no socket is left open.
            quit(c);
            throw e;
        }
    }

    /**
     * Each step catches its own IOException, so disconnect still runs when logout fails or the
     * client never connected.
     */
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
        // The reply text can be null when no reply was read; the message then names only the
        // numeric code.
        return s != null ? s.trim() : "FTP error " + c.getReplyCode();
    }

    private interface FtpCall<T> {
        T call(FTPClient c) throws IOException;
    }

    /** Runs op in the session; a false or null answer fails with the server's reply. */
    private synchronized <T> T ftp(String path, FtpCall<T> op) throws StorageException {
        FTPClient c;
        T result;
        try {
            init();
            c = client;
            // The instance lock is held across connect and the call, so operations on the shared
            // session never interleave.
            result = op.call(c);
        } catch (IOException e) {
            // After an IOException the session's state is unknown, so it is closed and the next
            // call connects afresh.
            close();
            throw fail(e);
        }
        // Commands that report failure as false, and calls that return null, end here. The reply
        // read now answers that last command.
        if (result == null || Boolean.FALSE.equals(result)) {
            throw new StorageException(path + ": " + reply(c));
        }
        return result;
    }

    /**
     * Each call opens a new logged-in connection apart from the shared session, to be owned by one
     * stream.
     */
    private FTPClient connection() throws StorageException {
        try {
            return connect();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Opens a file stream through op on c, which is dropped if that fails. */
    private static <T> T stream(FTPClient c, String path, FtpCall<T> op) throws StorageException {
        try {
            T stream = op.call(c);
            // retrieveFileStream and storeFileStream return null when the server refuses the
            // transfer.
            if (stream == null) {
                throw new IOException(path + ": " + reply(c));
            }
            return stream;
        } catch (IOException e) {
            // The stream's own connection is quit on failure, since no stream will own it.
            quit(c);
            throw fail(e);
        }
    }

    private FileEntry toEntry(String dir, FTPFile f) {
        // Entries with no parsable time get 0.
        long time = f.getTimestamp() != null ? f.getTimestamp().getTimeInMillis() : 0;
        // Folders report size 0, whatever the listing says.
        return FileEntry.create(PathUtils.join(dir, f.getName()), f.getName(), f.isDirectory(),
                f.isDirectory() ? 0 : f.getSize(), time);
    }

    @Override
    public synchronized List<FileEntry> list(String dirPath) throws StorageException {
        List<FileEntry> entries = new ArrayList<>();
        FTPFile[] files =
                ftp(dirPath, new FtpCall<FTPFile[]>() {
                    @Override
                    public FTPFile[] call(FTPClient c) throws IOException {
                        // Changing into the folder first makes a missing folder yield null, so ftp
                        // raises an error with the server's reply instead of returning an empty
                        // list. The session then stays in that folder.
                        return c.changeWorkingDirectory(dirPath) ? c.listFiles() : null;
                    }
                });
        for (FTPFile f : files) {
            // Drops "." and ".." entries, and null slots that listFiles leaves for lines it could
            // not parse.
            if (f != null && !".".equals(f.getName()) && !"..".equals(f.getName())) {
                entries.add(toEntry(dirPath, f));
            }
        }
        return entries;
    }

    @Override
    public synchronized FileEntry getFile(String path) throws StorageException {
        String name = PathUtils.getName(path);
        // The root has no parent to list, so it is checked only by connecting and returned as a
        // nameless folder.
        if (TextUtils.isEmpty(name) || "/".equals(path)) {
            ftp(path, new FtpCall<Boolean>() {
                @Override
                public Boolean call(FTPClient c) {
                    return true;
                }
            }); // connects
            return new FileEntry("/", "", true, 0, 0);
        }
        // Other paths are found by listing the parent and matching the exact name: "/pub/a.txt"
        // lists "/pub" and looks for "a.txt", which costs a full listing per lookup.
        for (FileEntry e : list(PathUtils.getParent(path))) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        throw new StorageException(path + " not found");
    }

    @Override
    public synchronized FileEntry createDirectory(String parentPath, String name)
            throws StorageException {
        String path = PathUtils.join(parentPath, name);
        ftp(path, new FtpCall<Boolean>() {
            @Override
            public Boolean call(FTPClient c) throws IOException {
                return c.makeDirectory(path);
            }
        });
        // The entry is built locally, stamped with this device's clock, and not read back from the
        // server.
        return new FileEntry(path, name, true, 0, System.currentTimeMillis());
    }

    @Override
    public synchronized FileEntry createFile(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        ftp(path, new FtpCall<Boolean>() {
            @Override
            public Boolean call(FTPClient c) throws IOException {
                // An empty file is made by storing zero bytes under the name.
                return c.storeFile(path, new ByteArrayInputStream(new byte[0]));
            }
        });
        return FileEntry.create(path, name, false, 0, System.currentTimeMillis());
    }

    @Override
    public synchronized FileEntry rename(FileEntry entry, String newName) throws StorageException {
        // The entry stays in its folder, and the server renames the old path to the joined one.
        String path = PathUtils.join(entry.getParentPath(), newName);
        ftp(entry.getPath(), new FtpCall<Boolean>() {
            @Override
            public Boolean call(FTPClient c) throws IOException {
                return c.rename(entry.getPath(), path);
            }
        });
        // Size and time are carried over from the old entry, since a rename does not change them.
        return FileEntry.create(path, newName, entry.isDirectory(), entry.getLength(),
                entry.lastModified());
    }

    @Override
    public synchronized void delete(FileEntry entry) throws StorageException {
        // Folders are emptied depth first before removal, because RMD removes only empty folders.
        // The recursive calls re-enter this instance's lock on the same thread, which Java allows.
        if (entry.isDirectory()) {
            for (FileEntry child : list(entry.getPath())) {
                delete(child);
            }
        }
        ftp(entry.getPath(), new FtpCall<Boolean>() {
            @Override
            public Boolean call(FTPClient c) throws IOException {
                if (!entry.isDirectory()) {
                    return c.deleteFile(entry.getPath());
                }
                // a server will not remove its working folder
                c.changeWorkingDirectory(entry.getParentPath());
                // Success is decided by the removal's answer alone; the working-folder change
                // before it is not checked.
                return c.removeDirectory(entry.getPath());
            }
        });
    }

    @Override
    public InputStream openInputStream(FileEntry entry) throws StorageException {
        // No instance lock is taken, because the new connection and stream share no state with the
        // session.
        FTPClient c = connection();
        InputStream in = stream(c, entry.getPath(), new FtpCall<InputStream>() {
            @Override
            public InputStream call(FTPClient x) throws IOException {
                return x.retrieveFileStream(entry.getPath());
            }
        });
        // The first closer reads the server's final transfer reply through completePendingCommand,
        // which commons-net needs after a stream transfer. The second ends this stream's
        // connection.
        return closing(in, new Closer() {
            @Override
            public void close() throws IOException {
                c.completePendingCommand();
            }
        }, new Closer() {
            @Override
            public void close() {
                quit(c);
            }
        });
    }

    @Override
    public OutputStream openOutputStream(String parentPath, String name) throws StorageException {
        String path = PathUtils.join(parentPath, name);
        FTPClient c = connection();
        OutputStream out = stream(c, path, new FtpCall<OutputStream>() {
            @Override
            public OutputStream call(FTPClient x) throws IOException {
                return x.storeFileStream(path);
            }
        });
        return closing(out, new Closer() {
            @Override
            public void close() throws IOException {
                // A false answer means the server did not confirm the stored file. It comes back
                // as an IOException from close, so the writer learns that the upload failed.
                if (!c.completePendingCommand()) {
                    throw new IOException(reply(c));
                }
            }
        }, new Closer() {
            @Override
            public void close() {
                quit(c);
            }
        });
    }
}
