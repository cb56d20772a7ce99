/*
 * Stand-in for the cloud provider's file storage: an account's files live in files/cloud/<account id>;
 * paths are "/"-separated from its top.
 */
package com.velvatra.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class CloudDrive {
    private final File root;

    private CloudDrive(File root) {
        this.root = root;
    }

    public static CloudDrive open(Context context, String accountId) throws IOException {
        File root = new File(new File(context.getFilesDir(), "cloud"), accountId);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot reach the storage of " + accountId);
        }
        return new CloudDrive(root);
    }

    public static final class Item {
        private final String path;
        private final File file;

        Item(String path, File file) {
            this.path = path;
            this.file = file;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return file.getName();
        }

        public boolean isFolder() {
            return file.isDirectory();
        }

        public long getSize() {
            return file.isDirectory() ? 0 : file.length();
        }

        public long getModified() {
            return file.lastModified();
        }
    }

    /** null if there is none. */
    public Item get(String path) throws IOException {
        File f = resolve(path);
        return f.exists() ? new Item(clean(path), f) : null;
    }

    public List<Item> list(String folder) throws IOException {
        File dir = resolve(folder);
        File[] children = dir.listFiles();
        if (children == null) {
            throw new FileNotFoundException(folder);
        }
        List<Item> items = new ArrayList<Item>();
        for (File child : children) {
            items.add(new Item(join(folder, child.getName()), child));
        }
        return items;
    }

    public Item createFolder(String parent, String name) throws IOException {
        String path = join(parent, name);
        File f = resolve(path);
        if (f.exists() || !f.mkdir()) {
            throw new IOException("Cannot create " + path);
        }
        return new Item(path, f);
    }

    public Item createFile(String parent, String name) throws IOException {
        String path = join(parent, name);
        File f = resolve(path);
        if (!f.createNewFile()) {
            throw new IOException("Cannot create " + path);
        }
        return new Item(path, f);
    }

    public Item move(String path, String newPath) throws IOException {
        File from = resolve(path);
        File to = resolve(newPath);
        if (to.exists() || !from.renameTo(to)) {
            throw new IOException("Cannot move " + path + " to " + newPath);
        }
        return new Item(clean(newPath), to);
    }

    public void delete(String path) throws IOException {
        File f = resolve(path);
        if (f.equals(root)) {
            throw new IOException("Cannot delete the top folder");
        }
        deleteTree(f);
    }

    public InputStream download(String path) throws IOException {
        return new FileInputStream(resolve(path));
    }

    public OutputStream upload(String path) throws IOException {
        return new FileOutputStream(resolve(path));
    }

    private void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!f.delete() && f.exists()) {
            throw new IOException("Cannot delete " + f.getName());
        }
    }

    /** Paths that climb out of the account are refused. */
    private File resolve(String path) throws IOException {
        File f = new File(root, clean(path));
        String top = root.getCanonicalPath();
        String canonical = f.getCanonicalPath();
        if (!canonical.equals(top) && !canonical.startsWith(top + File.separator)) {
            throw new FileNotFoundException(path);
        }
        return f;
    }

    private static String clean(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private static String join(String parent, String name) {
        String p = clean(parent);
        return p.endsWith("/") ? p + name : p + "/" + name;
    }
}
