/*
 * Holds what the SFTP and SMB hosts share: the saved ConnectionInfo, a root path and a password
 * with defaults, and helpers that turn library failures into StorageException. Subclass operations
 * pass their remote work to call or run as anonymous classes, so checked errors come back tagged
 * with the path they concern. Streams handed out can be wrapped by closing, which lets a host
 * release a per-stream resource once the caller closes the stream.
 */
package com.manager.smart.remote;

import android.text.TextUtils;

import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.util.ConnectionRequest;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the hosts of saved servers share: their settings, failures and stream wrappers.
 */
abstract class ServerHost extends FileManagerHost {
    final ConnectionInfo info;

    ServerHost(ConnectionRequest request, ConnectionInfo info) {
        super(request);
        this.info = info;
    }

    @Override
    public String getRootPath() {
        // TextUtils.isEmpty is true for null as well, so an unset or empty saved path both mean
        // the server root "/".
        return TextUtils.isEmpty(info.getPath()) ? "/" : info.getPath();
    }

    String password() {
        // Never returns null, so callers can hand the result straight to the libraries; a missing
        // password becomes "".
        return info.getPassword() == null ? "" : info.getPassword();
    }

    static StorageException fail(String path, Exception e) {
        // Example: path "/docs" and message "No such file" give "/docs: No such file", with e kept
        // as the cause.
        return new StorageException(path + ": " + e.getMessage(), e);
    }

    static StorageException fail(Exception e) {
        return new StorageException(e.getMessage(), e);
    }

    interface Call<T> {
        T call() throws Exception;
    }

    interface Op {
        void run() throws Exception;
    }

    interface Closer {
        void close() throws IOException;
    }

    /** Runs call; a checked failure other than a StorageException is reported for path. */
    static <T> T call(String path, Call<T> call) throws StorageException {
        try {
            return call.call();
        } catch (StorageException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(path, e);
        }
    }

    static void run(String path, Op op) throws StorageException {
        // Adapts a void operation to call by returning null, so both follow one error policy.
        call(path, new Call<Object>() {
            @Override
            public Object call() throws Exception {
                op.run();
                return null;
            }
        });
    }

    /** Closing runs then once the stream is closed, and cleanup in any case. */
    static InputStream closing(InputStream in, Closer then, Closer cleanup) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                // If super.close() throws, then is skipped, but cleanup still runs through the
                // finally.
                try {
                    super.close();
                    then.close();
                } finally {
                    cleanup.close();
                }
            }
        };
    }

    static OutputStream closing(OutputStream out, Closer then, Closer cleanup) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // FilterOutputStream writes an array one byte at a time by default; passing the
                // whole range straight to out avoids that per-byte cost.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    // FilterOutputStream.close flushes before closing, so buffered data is pushed
                    // out before then and cleanup run.
                    super.close();
                    then.close();
                } finally {
                    cleanup.close();
                }
            }
        };
    }
}
