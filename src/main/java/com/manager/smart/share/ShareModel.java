package com.manager.smart.share;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.manager.smart.file.FileManagerHost;
import com.manager.smart.task.FileTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * What another app shared with this one (ACTION_SEND / ACTION_SEND_MULTIPLE): streams and texts
 * that the save-to screen writes as files into a folder.
 */
public class ShareModel {

    /**
     * One shared item: an open stream (the item owns the descriptor and closes it) or a text that
     * is saved as a .txt file.
     */
    public static class ShareItem {
        private final Uri uri;
        private AssetFileDescriptor descriptor;
        private final String mimeType;
        private final String fileName;
        private final long fileSize;
        private final String text;

        public ShareItem(Uri uri, AssetFileDescriptor descriptor, String mimeType, String fileName, long fileSize) {
            this.uri = uri;
            this.descriptor = descriptor;
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.text = null;
        }

        public ShareItem(String text, String name) {
            this.uri = null;
            this.descriptor = null;
            this.mimeType = "text/plain";
            this.fileName = name;
            this.text = text;
            this.fileSize = text.getBytes(StandardCharsets.UTF_8).length;
        }

        public Uri getUri() {
            return uri;
        }

        public String getName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        /** The size in bytes, or a negative value when the sender did not say. */
        public long getSize() {
            return fileSize;
        }

        public boolean isText() {
            return text != null;
        }

        /** The content; for a stream item this may be read once. */
        public InputStream openStream() throws IOException {
            if(text != null) {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
            if(descriptor == null) {
                throw new IOException("already closed: " + fileName);
            }
            return descriptor.createInputStream();
        }

        /**
         * Writes the content as dirPath/name of the host. task (may be null) counts the bytes and
         * stops the copy when cancelled.
         */
        public void saveTo(FileManagerHost host, String dirPath, String name, FileTask task) throws Exception {
            InputStream in = openStream();
            try {
                OutputStream out = host.openOutputStream(dirPath, name);
                try {
                    if(task != null) {
                        task.copyStream(in, out);
                    } else {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /** Closes the descriptor taken over from the sender. */
        public void close() {
            if(descriptor != null) {
                try {
                    descriptor.close();
                } catch(IOException e) {
                    // already closed by the other side
                }
                descriptor = null;
            }
        }
    }
}
