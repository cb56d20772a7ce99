/*
 * Maps a location type and key to the host that serves it. Network and cloud types get a host from
 * CloudAccounts on each call. Local types get a LocalFileHost, or a CountedFileHost for large
 * files and app caches, built once per request and kept in localHosts. Local roots derive from the
 * external storage directory or the app's external files folder, and forPath picks a host by which
 * root a path lies under.
 */
package com.manager.smart.file;

import android.content.Context;
import android.os.Environment;

import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.apps.AppRepository;
import com.manager.smart.exception.StorageException;
import com.manager.smart.filesystem.ZipArchiveHost;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Hands out the host for a location and knows where local locations live. */
public class LocationManager {
    static final String RECYCLE_BIN_FOLDER = ".recycle_bin";

    private static Context appContext;
    /**
     * Filled by getHost and emptied by init when the application context changes. As HashMap keys,
     * entries rely on ConnectionRequest equality.
     */
    private static final Map<ConnectionRequest, FileManagerHost> localHosts = new HashMap<>();

    public static synchronized void init(Context context) {
        if (appContext != context.getApplicationContext()) {
            // A new application (a new start) may have another storage root.
            localHosts.clear();
        }
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Context getContext() {
        return appContext;
    }

    public static File getLocalRoot() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getRecycleBinPath() {
        return new File(getLocalRoot(), RECYCLE_BIN_FOLDER).getAbsolutePath();
    }

    /**
     * All local kinds share the storage root, while network, cloud and archive hosts use "/" as
     * the root of their own path space. Other types give null, which getHost turns into no host.
     */
    public static String getRootPath(FileType type, int key) {
        switch (type) {
            case LOCAL:
            case LARGE_FILES:
            case STORAGE_ANALYSIS:
            case NEW_FILES:
                return getLocalRoot().getAbsolutePath();
            case SDCARD:
                return getDeviceFolder("sdcard").getAbsolutePath();
            case USBSTORAGE:
                return getDeviceFolder("usb").getAbsolutePath();
            case RECYCLE_BIN:
            case RECYCLE_BIN_CARD:
                return getRecycleBinPath();
            case APP_CACHES:
                return new File(getLocalRoot(), "Android/data").getAbsolutePath();
            case FTP:
            case SFTP:
            case SMB:
            case WEBDAV:
            case DRIVE:
            case ARCHIVE_VIEWER:
                return "/";
            default:
                return null;
        }
    }

    /** The SD card and USB device cannot be attached here: a folder stands for each. */
    private static File getDeviceFolder(String name) {
        Context context = getContext();
        // Without a context, or when the external files folder is unavailable, the device folders
        // go under ".devices" in the storage root.
        File base = context != null ? context.getExternalFilesDir(null) : null;
        if (base == null) {
            base = new File(getLocalRoot(), ".devices");
        }
        return new File(base, name);
    }

    public static FileManagerHost getHost(FileType type, int key) {
        return getHost(ConnectionRequest.create(type, key));
    }

    public static FileManagerHost getHost(ConnectionRequest request) {
        FileType type = request.getType();
        // These hosts are not kept in localHosts.
        if (type.isRemote() || type.isCloud()) {
            return CloudAccounts.createHost(getContext(), request);
        }
        // Archive viewer hosts come only from createOperator, so getHost returns null for them.
        String root = type == FileType.ARCHIVE_VIEWER ? null : getRootPath(type, request.getKey());
        if (root == null) {
            return null;
        }
        synchronized (localHosts) {
            // Equal requests share one host, and the lock keeps two threads from building two. The
            // factory uses the type and root of the call that first sees the request.
            return localHosts.computeIfAbsent(request, new Function<ConnectionRequest, FileManagerHost>() {
                @Override
                public FileManagerHost apply(ConnectionRequest r) {
                    return type == FileType.LARGE_FILES || type == FileType.APP_CACHES
                            ? new CountedFileHost(r, new File(root)) : new LocalFileHost(r, new File(root));
                }
            });
        }
    }

    /**
     * Lists at its root the large files or the app caches (each named by its app, with its size) that
     * the storage analysis of a location counts; the key is that location's item hash.
     */
    private static class CountedFileHost extends LocalFileHost {
        CountedFileHost(ConnectionRequest request, File root) {
            super(request, root);
        }

        @Override
        public List<FileEntry> list(String dirPath) throws StorageException {
            // Only the root listing is replaced; any path below it is listed from disk as usual.
            if (!toFile(dirPath).equals(toFile(null))) {
                return super.list(dirPath);
            }
            // The key names the location whose scan is shown, and an unknown key falls back to the
            // local storage.
            ConnectionRequest location = FileListController.findRequest(getRequest().getKey());
            FileListController counted = FileListController.controllerFor(location != null ? location : ConnectionRequest.LOCAL);
            if (!counted.isLoaded()) {
                // Scans in this call when nothing is loaded yet.
                counted.scan();
            }
            boolean caches = getRequest().getType() == FileType.APP_CACHES;
            List<FileEntry> entries = new ArrayList<>();
            for (FileListController.FileItem item : caches ? counted.getCacheEntries() : counted.getLargeFiles()) {
                File file = new File(item.getPath());
                // Cache entries are shown as folders named by AppRepository.normalize of their
                // path, with the item's size. Large files are read from disk.
                entries.add(caches ? new FileEntry(item.getPath(), AppRepository.normalize(item.getPath()), true,
                        item.getSize(), file.lastModified()) : FileEntry.fromFile(file));
            }
            return entries;
        }
    }

    public static FileManagerHost forPath(String path) {
        // Tested in this order because the recycle bin, and device folders placed under
        // ".devices", lie inside the local root; LOCAL comes last and catches the rest of it.
        FileType[] types = {FileType.RECYCLE_BIN, FileType.SDCARD, FileType.USBSTORAGE, FileType.LOCAL};
        for (FileType type : types) {
            String root = getRootPath(type, 0);
            // The added "/" keeps a root /a from matching /ab, while a path equal to the root
            // still matches.
            if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/")) {
                return getHost(type, 0);
            }
        }
        // Any other path gets a new, uncached host rooted at "/" with key -1.
        return new LocalFileHost(ConnectionRequest.create(FileType.LOCAL, -1), new File("/"));
    }

    /** The host that browses a ZIP archive; a temp file is read-only. */
    public static FileManagerHost createOperator(ConnectionRequest request, MediaFile archive, boolean isTempFile)
            throws IOException {
        ZipArchiveHost host = new ZipArchiveHost(request, new File(archive.getPath()), isTempFile);
        // Opened here so that a missing or non-ZIP file fails with IOException at once.
        host.init();
        return host;
    }
}
