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
 * What the card screens show for one storage location: the space used, the sizes per kind of file,
 * the large files (10 MiB or more), the recycle bin and the app caches. scan() walks the location
 * through its FileManagerHost; the recycle bin is also listed on its own when asked for.
 *
 * There is one controller per location. Screens name a location by an item hash: 0 is internal
 * storage, and hashOf(request) gives (and registers) the hash of any other.
 */
public class FileListController {
    /** Files of this size or more are large files. */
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
    private long[] categorySizes = new long[FileCategory.values().length];
    private List<FileItem> largeFiles = new ArrayList<>();
    private long largeFilesSize;
    private List<FileItem> cacheEntries = new ArrayList<>();
    private long cacheSize;
    private SpaceInfo spaceInfo;

    private List<FileItem> binItems;
    private long binSize;
    /** The recycle bin may have changed: list it again when next asked. */
    private boolean binDirty;

    /** One file or folder on a card. */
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

        /** In bytes; a folder with all it holds. */
        public long getSize() {
            return size;
        }
    }

    /** A FileItem with the date it is sorted by. */
    private static class Item extends FileItem {
        final long lastModified;

        Item(String path, boolean directory, long size, long lastModified) {
            super(path, directory, size);
            this.lastModified = lastModified;
        }
    }

    /** A listing of the recycle bin. */
    private static class BinListing {
        final List<FileItem> items;
        final long size;

        BinListing(List<FileItem> items, long size) {
            this.items = items;
            this.size = size;
        }
    }

    private FileListController(ConnectionRequest location) {
        this.location = location;
        this.context = LocationManager.getContext();
    }

    // ---- registry ----

    /** The controller of internal storage (item hash 0). */
    public static FileListController getInstance() {
        return controllerFor(ConnectionRequest.LOCAL);
    }

    /** The controller of a location, made on first use. */
    public static FileListController controllerFor(ConnectionRequest request) {
        synchronized (controllers) {
            FileListController controller = controllers.get(request);
            if (controller == null) {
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

    /**
     * The item hash of a location, registered so findRequest finds it: 0 for internal storage,
     * else a value made from the type's name and the key (never 0).
     */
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

    /**
     * The location registered under an item hash. A hash not registered in this process is matched
     * against the storages (internal, SD card, USB); null when none matches.
     */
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

    // ---- life cycle ----

    /** Called when a screen starts using the controller: watches the location's media. */
    public void init() {
        register();
    }

    /** Called when that screen goes away. */
    public void release() {
        unregister();
    }

    /** Watches the location's media, so a mount or removal drops the scan. */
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

    /** The recycle bin may have changed since the cards were built. */
    public synchronized boolean isReloadNeeded() {
        return binDirty;
    }

    public boolean isLoading() {
        return loading;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** Drops the scan and the bin listing, so the next load starts afresh. */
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

    /** The bin card was left: list the bin again when it is next shown. */
    public synchronized void onShown() {
        binDirty = true;
    }

    /**
     * Called before items of the bin are restored or deleted: the bin and the sizes of the
     * location change, so both are read again.
     */
    public synchronized void executeAction() {
        binDirty = true;
        loaded = false;
    }

    // ---- scan ----

    /**
     * Walks the whole location (the recycle bin aside) and lists the bin and the app caches.
     * Blocking; StorageException when the location's top folder cannot be read.
     */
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
            List<FileEntry> top = host.list(host.getRootPath());
            for (FileEntry entry : top) {
                walk(host, entry, binPath, sizes, large);
            }
            Collections.sort(large, BY_SIZE_DOWN);
            long largeSize = 0;
            for (Item item : large) {
                largeSize += item.getSize();
            }
            List<Item> caches = listCaches();
            long cachesSize = 0;
            for (Item item : caches) {
                cachesSize += item.getSize();
            }
            SpaceInfo space = readSpace(host.getRootPath());
            BinListing bin = readRecycleBin();

            synchronized (this) {
                categorySizes = sizes;
                largeFiles = new ArrayList<FileItem>(large);
                largeFilesSize = largeSize;
                cacheEntries = new ArrayList<FileItem>(caches);
                cacheSize = cachesSize;
                spaceInfo = space;
                setRecycleBin(bin);
                loaded = true;
            }
        } finally {
            loading = false;
        }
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
        if (category == FileCategory.TEXT) {
            return FileCategory.GROUP_DOCUMENT;
        }
        return category;
    }

    /** A file's length, or a folder's with all it holds. */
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

    /**
     * The app caches of internal storage that are not empty, largest first: the external cache
     * folder of every installed app (Android/data/<package>/cache) and this app's own cache.
     */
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

    /** Lists the recycle bin's items, newest first. A bin that does not exist yet is empty. */
    private static BinListing readRecycleBin() {
        List<Item> items = new ArrayList<>();
        long size = 0;
        FileManagerHost bin = LocationManager.getHost(FileType.RECYCLE_BIN, 0);
        if (bin != null && bin.exists(bin.getRootPath())) {
            try {
                for (FileEntry entry : bin.list(bin.getRootPath())) {
                    long s = sizeOf(bin, entry);
                    items.add(new Item(entry.getPath(), entry.isDirectory(), s, entry.lastModified()));
                    size += s;
                }
            } catch (StorageException e) {
                // an unreadable bin shows as empty
            }
        }
        Collections.sort(items, BY_DATE_DOWN);
        return new BinListing(new ArrayList<FileItem>(items), size);
    }

    private synchronized void setRecycleBin(BinListing listing) {
        binItems = listing.items;
        binSize = listing.size;
        binDirty = false;
    }

    private synchronized void ensureRecycleBin() {
        if (binItems == null || binDirty) {
            setRecycleBin(readRecycleBin());
        }
    }

    // ---- results ----

    /** The recycle bin's items (never null; empty when the bin is). */
    public synchronized List<FileItem> getItems() {
        ensureRecycleBin();
        return binItems;
    }

    /** The recycle bin's size in bytes. */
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

    /** The app caches found by the scan, largest first; a path is the cache folder. */
    public synchronized List<FileItem> getCacheEntries() {
        return cacheEntries;
    }

    public synchronized long getCacheSize() {
        return cacheSize;
    }

    /** Null before a scan, or when the volume could not be read. */
    public synchronized SpaceInfo getSpaceInfo() {
        return spaceInfo;
    }

    /** The bytes the scan found of one kind (IMAGE, AUDIO, VIDEO, GROUP_DOCUMENT, ARCHIVE, OTHERS). */
    public synchronized long sizeOf(FileCategory category) {
        return categorySizes[sizeCategory(category).ordinal()];
    }

    /** The file behind a card item's path, as FileManagerHost.prepare takes it. */
    public File getFile(String path) {
        return new File(path);
    }
}
