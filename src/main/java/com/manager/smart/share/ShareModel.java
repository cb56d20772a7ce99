/*
 * Holds what another app shared, one ShareItem per item, either as an open descriptor or as a text
 * string. FileTask reads each item once through saveTo, which streams it into a file on a host,
 * and then closes the item.
 */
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

/** What another app shared with this one (ACTION_SEND / ACTION_SEND_MULTIPLE). */
public class ShareModel {

    /** An open stream (the item owns the descriptor and closes it) or a text saved as a file. */
    public static class ShareItem {
        /**
         * Not final because close() sets it to null, which also marks a stream item as used.
         */
        private AssetFileDescriptor descriptor;
        private final String fileName;
        private final long fileSize;
        private final String text;

        public ShareItem(Uri uri, AssetFileDescriptor descriptor, String mimeType, String fileName, long fileSize) {
            this.descriptor = descriptor;
            this.fileName = fileName;
            this.fileSize = fileSize;
            // text stays null here, so saveTo reads from the descriptor.
            this.text = null;
        }

        public ShareItem(String text, String name) {
            this.fileName = name;
            this.text = text;
            // The size is the UTF-8 byte count of the text, the same bytes saveTo writes; for
            // example, "é" counts as 2.
            this.fileSize = text.getBytes(StandardCharsets.UTF_8).length;
        }

        public String getName() {
            return fileName;
        }

        /** Negative when the sender did not say. */
        public long getSize() {
            return fileSize;
        }

        /** A stream item may be read once. */
        public void saveTo(FileManagerHost host, String dirPath, String name, FileTask task) throws Exception {
            // A stream item that has been closed has neither source and fails here; a text item
            // can be saved any number of times.
            if (text == null && descriptor == null) {
                throw new IOException("already closed: " + fileName);
            }
            // try-with-resources closes both streams; the descriptor itself stays open until
            // close().
            try (InputStream in = text != null ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))
                    : descriptor.createInputStream(); OutputStream out = host.openOutputStream(dirPath, name)) {
                task.copyStream(in, out);
            }
        }

        public void close() {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    // already closed by the other side
                }
                // Cleared even when closing throws, so a second close() does nothing.
                descriptor = null;
            }
        }
    }
}
