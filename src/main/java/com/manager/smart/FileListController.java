package com.manager.smart;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.StatFs;

import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocalFileHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.file.SpaceInfo;
import com.manager.smart.receiver.StorageCheckReceiver;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the card screens show for one storage location (space, sizes per kind, large files, bin,
 * app caches). Screens name a location by an item hash (0 is internal storage).
 */
public class FileListController {
    public static final long LARGE_FILE_SIZE = 10L * 1024 * 1024;

    private static final Map<ConnectionRequest, FileListController> controllers = new HashMap<>();
    private static final Map<Integer, ConnectionRequest> requests = new HashMap<>();

    private static final Comparator<Item> BY_SIZE_DOWN = new Comparator<Item>() {
        @Override
        public int compare(Item a, Item b) {
            return Long.compare(b.getSize(), a.getSize());
        }
    };
    private static final Comparator<Item> BY_DATE_DOWN = new Comparator<Item>() {
        @Override
        public int compare(Item a, Item b) {
            return Long.compare(b.lastModified, a.lastModified);
        }
    };

    private final ConnectionRequest location;
    private Context context;

    private volatile boolean loading;
    private boolean loaded;
    private long[] categorySizes;
    private List<FileItem> largeFiles;
    private long largeFilesSize;
    private List<FileItem> cacheEntries;
    private long cacheSize;
    private SpaceInfo spaceInfo;

    private List<FileItem> binItems;
    private long binSize;
    /** The recycle bin may have changed: list it again when next asked. */
    private boolean binDirty;

    public static class FileItem {
        private final String path;
        private final boolean directory;
        private final long size;

        public FileItem(String path, boolean directory, long size) {
            this.path = path;
            this.directory = directory;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public boolean isDirectory() {
            return directory;
        }

        public long getSize() {
            return size;
        }
    }

    private static class Item extends FileItem {
        final long lastModified;

        Item(String path, boolean directory, long size, long lastModified) {
            super(path, directory, size);
            this.lastModified = lastModified;
        }
    }

    private FileListController(ConnectionRequest location) {
        this.location = location;
        this.context = LocationManager.getContext();
        reset();
    }

    public static FileListController getInstance() {
        return controllerFor(ConnectionRequest.LOCAL);
    }

    public static FileListController controllerFor(ConnectionRequest request) {
        synchronized (controllers) {
            FileListController controller = controllers.get(request);
            // One made under an earlier application of this process (an earlier start) is stale.
            if (controller == null || controller.context != LocationManager.getContext()) {
                controller = new FileListController(request);
                controllers.put(request, controller);
                hashOf(request);
            }
            return controller;
        }
    }

    public static FileListController forRequest(ConnectionRequest request) {
        return controllerFor(request);
    }

    public static int hashOf(ConnectionRequest request) {
        if (ConnectionRequest.LOCAL.equals(request)) {
            return 0;
        }
        int hash = request.getType().name().hashCode() * 31 + request.getKey();
        if (hash == 0) {
            hash = 1;
        }
        synchronized (requests) {
            requests.put(hash, request);
        }
        return hash;
    }

    /** A hash not registered in this process is matched against the SD card and USB; else null. */
    public static ConnectionRequest findRequest(int itemHash) {
        if (itemHash == 0) {
            return ConnectionRequest.LOCAL;
        }
        synchronized (requests) {
            ConnectionRequest request = requests.get(itemHash);
            if (request != null) {
                return request;
            }
        }
        FileType[] storages = {FileType.SDCARD, FileType.USBSTORAGE};
        for (FileType type : storages) {
            ConnectionRequest request = ConnectionRequest.create(type, 0);
            if (hashOf(request) == itemHash) {
                return request;
            }
        }
        return null;
    }

    public static ConnectionRequest resolveLocation(int itemHash) {
        return findRequest(itemHash);
    }

    public void init() {
        register();
    }

    public void release() {
        unregister();
    }

    public void register() {
        Context c = getContext();
        if (c != null) {
            StorageCheckReceiver.register(c, location);
        }
    }

    public void unregister() {
        Context c = getContext();
        if (c != null) {
            StorageCheckReceiver.unregister(c, location);
        }
    }

    public synchronized void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private synchronized Context getContext() {
        if (context == null) {
            context = LocationManager.getContext();
        }
        return context;
    }

    public ConnectionRequest getLocation() {
        return location;
    }

    public synchronized boolean isReloadNeeded() {
        return binDirty;
    }

    public boolean isLoading() {
        return loading;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized void reset() {
        loaded = false;
        categorySizes = new long[FileCategory.values().length];
        largeFiles = new ArrayList<>();
        largeFilesSize = 0;
        cacheEntries = new ArrayList<>();
        cacheSize = 0;
        spaceInfo = null;
        binItems = null;
        binSize = 0;
        binDirty = false;
    }

    public synchronized void onShown() {
        binDirty = true;
    }

    public synchronized void executeAction() {
        binDirty = true;
        loaded = false;
    }

    /** Blocking. */
    public void scan() throws StorageException {
        loading = true;
        try {
            FileManagerHost host = LocationManager.getHost(location);
            if (host == null) {
                throw new StorageException("no storage for " + location);
            }
            String binPath = LocationManager.getRootPath(FileType.RECYCLE_BIN, 0);
            long[] sizes = new long[FileCategory.values().length];
            List<Item> large = new ArrayList<>();
            // The top folder must be readable; below it, folders that cannot be listed are left out.
            for (FileEntry entry : host.list(host.getRootPath())) {
                walk(host, entry, binPath, sizes, large);
            }
            Collections.sort(large, BY_SIZE_DOWN);
            List<Item> caches = listCaches();
            SpaceInfo space = readSpace(host.getRootPath());
            List<Item> bin = readRecycleBin();

            synchronized (this) {
                categorySizes = sizes;
                largeFiles = new ArrayList<FileItem>(large);
                largeFilesSize = total(large);
                cacheEntries = new ArrayList<FileItem>(caches);
                cacheSize = total(caches);
                spaceInfo = space;
                setRecycleBin(bin);
                loaded = true;
            }
        } finally {
            loading = false;
        }
    }

    private static long total(List<Item> items) {
        long size = 0;
        for (Item item : items) {
            size += item.getSize();
        }
        return size;
    }

    private void walk(FileManagerHost host, FileEntry entry, String binPath, long[] sizes, List<Item> large) {
        String path = entry.getPath();
        if (path.equals(binPath) || isLink(host, path)) {
            return;
        }
        if (entry.isDirectory()) {
            List<FileEntry> children;
            try {
                children = host.list(path);
            } catch (StorageException e) {
                return;
            }
            for (FileEntry child : children) {
                walk(host, child, binPath, sizes, large);
            }
            return;
        }
        long length = entry.getLength();
        sizes[sizeCategory(entry.getCategory()).ordinal()] += length;
        if (length >= LARGE_FILE_SIZE) {
            large.add(new Item(path, false, length, entry.lastModified()));
        }
    }

    /** A link on local storage is not followed: what it points to is counted where it lies. */
    private static boolean isLink(FileManagerHost host, String path) {
        return host instanceof LocalFileHost && Files.isSymbolicLink(new File(path).toPath());
    }

    /** Text counts as a document, unknown content as others. */
    private static FileCategory sizeCategory(FileCategory category) {
        if (category == null || category == FileCategory.OTHER) {
            return FileCategory.OTHERS;
        }
        return category == FileCategory.TEXT ? FileCategory.GROUP_DOCUMENT : category;
    }

    private static long sizeOf(FileManagerHost host, FileEntry entry) {
        if (!entry.isDirectory()) {
            return entry.getLength();
        }
        if (isLink(host, entry.getPath())) {
            return 0;
        }
        long size = 0;
        try {
            for (FileEntry child : host.list(entry.getPath())) {
                size += sizeOf(host, child);
            }
        } catch (StorageException e) {
            // a folder that cannot be listed counts as empty
        }
        return size;
    }

    private static SpaceInfo readSpace(String rootPath) {
        try {
            StatFs stat = new StatFs(rootPath);
            long total = stat.getTotalBytes();
            return new SpaceInfo(total, total - stat.getAvailableBytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private List<Item> listCaches() {
        List<Item> caches = new ArrayList<>();
        Context c = getContext();
        if (c == null || location.getType() != FileType.LOCAL) {
            return caches;
        }
        FileManagerHost host = LocationManager.getHost(FileType.APP_CACHES, 0);
        if (host == null) {
            return caches;
        }
        List<String> paths = new ArrayList<>();
        for (ApplicationInfo app : c.getPackageManager().getInstalledApplications(0)) {
            paths.add(host.getRootPath() + "/" + app.packageName + "/cache");
        }
        paths.add(c.getCacheDir().getAbsolutePath());
        for (String path : paths) {
            FileEntry entry;
            try {
                entry = host.getFile(path);
            } catch (StorageException e) {
                continue;
            }
            long size = sizeOf(host, entry);
            if (size > 0) {
                caches.add(new Item(path, true, size, entry.lastModified()));
            }
        }
        Collections.sort(caches, BY_SIZE_DOWN);
        return caches;
    }

    /** Newest first. A bin that does not exist yet, or cannot be read, is empty. */
    private static List<Item> readRecycleBin() {
        List<Item> items = new ArrayList<>();
        FileManagerHost bin = LocationManager.getHost(FileType.RECYCLE_BIN, 0);
        if (bin != null && bin.exists(bin.getRootPath())) {
            try {
                for (FileEntry entry : bin.list(bin.getRootPath())) {
                    items.add(new Item(entry.getPath(), entry.isDirectory(), sizeOf(bin, entry), entry.lastModified()));
                }
            } catch (StorageException e) {
                // shown as empty
            }
        }
        Collections.sort(items, BY_DATE_DOWN);
        return items;
    }

    private synchronized void setRecycleBin(List<Item> items) {
        binItems = new ArrayList<FileItem>(items);
        binSize = total(items);
        binDirty = false;
    }

    private synchronized void ensureRecycleBin() {
        if (binItems == null || binDirty) {
            setRecycleBin(readRecycleBin());
        }
    }

    public synchronized List<FileItem> getItems() {
        ensureRecycleBin();
        return binItems;
    }

    public synchronized long getTotalSize() {
        ensureRecycleBin();
        return binSize;
    }

    public synchronized boolean isEmpty() {
        ensureRecycleBin();
        return binItems.isEmpty();
    }

    public List<FileItem> getRecycleBinFiles() {
        return getItems();
    }

    public long getRecycleBinSize() {
        return getTotalSize();
    }

    public synchronized List<FileItem> getLargeFiles() {
        return largeFiles;
    }

    public synchronized long getLargeFilesSize() {
        return largeFilesSize;
    }

    public synchronized List<FileItem> getCacheEntries() {
        return cacheEntries;
    }

    public synchronized long getCacheSize() {
        return cacheSize;
    }

    public synchronized SpaceInfo getSpaceInfo() {
        return spaceInfo;
    }

    public synchronized long sizeOf(FileCategory category) {
        return categorySizes[sizeCategory(category).ordinal()];
    }

    public File getFile(String path) {
        return new File(path);
    }
}
