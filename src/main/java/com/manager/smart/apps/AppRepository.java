/*
 * Lists apps for the tabs and the backup folder. getApps loads installed packages once per tab tag
 * and keeps them in a cache. A package broadcast receiver, registered when the singleton is built,
 * empties that cache and notifies ApplicationHolder under DATA_ID so screens reload.
 * getBackedUpApps reads APKs from BackupManager's folder on every call and is not cached. findApp
 * and normalize serve single lookups, such as mapping a cache folder to its app.
 */
package com.manager.smart.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.manager.smart.ApplicationHolder;
import com.manager.smart.operation.BackupManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The installed apps and backed-up APKs. Tab lists are cached until a package changes. */
public class AppRepository {
    public static final String TAB_DOWNLOADED = "APPS_DOWNLOADED";
    public static final String DATA_ID = "apps";

    /**
     * One instance per application context; getInstance replaces it when called with a different
     * one.
     */
    private static AppRepository instance;

    private final Context context;
    private final PackageManager pm;
    private final Map<String, List<AppInfo>> cache = new HashMap<>();

    private AppRepository(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                clearCache();
                ApplicationHolder.getInstance().notifyDataChanged(DATA_ID);
            }
        };
        // From API 33 the overload with flags is used and the receiver is marked not exported;
        // older versions use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized AppRepository getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (a new start) has its own packages.
        if (instance == null || instance.context != app) {
            instance = new AppRepository(app);
        }
        return instance;
    }

    /** The package name in an app-cache path (".../com.example/cache" gives "com.example"). */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        // Trailing slashes are dropped first, but a lone "/" is kept. A path without a slash comes
        // back whole.
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        // Example: "/data/x/com.example/cache/" becomes "/data/x/com.example/cache". Its last part
        // "cache" is cut off, and "com.example" is returned.
        int slash = p.lastIndexOf('/');
        if (slash >= 0 && "cache".equals(p.substring(slash + 1))) {
            p = p.substring(0, slash);
            slash = p.lastIndexOf('/');
        }
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    public AppInfo findApp(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            // Built fresh on each call, not taken from the cache. A package that is not installed
            // gives null.
            return AppInfo.fromPackage(pm, pm.getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized boolean isCached(String tabTag) {
        return cache.containsKey(tabTag);
    }

    public List<AppInfo> getApps(String tabTag) {
        // The lock is held only while reading and writing the map, not while the package manager
        // is queried. Two callers can therefore both build the same tab, and the later put wins.
        synchronized (this) {
            List<AppInfo> cached = cache.get(tabTag);
            if (cached != null) {
                return new ArrayList<>(cached);
            }
        }
        // Only TAB_DOWNLOADED filters to user apps; every other tag gets all installed packages.
        boolean userOnly = TAB_DOWNLOADED.equals(tabTag);
        List<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            AppInfo app = AppInfo.fromPackage(pm, info);
            if (!userOnly || app.isUserApp()) {
                apps.add(app);
            }
        }
        synchronized (this) {
            cache.put(tabTag, apps);
        }
        // Copies are handed out, so callers can sort or filter without changing the cached list.
        return new ArrayList<>(apps);
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    public List<AppInfo> getBackedUpApps() {
        List<AppInfo> apps = new ArrayList<>();
        File[] files = BackupManager.getBackupDir().listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile() && file.getName().toLowerCase().endsWith(".apk");
                    }
                });
        // listFiles gives null when the folder is missing or unreadable, which becomes an empty
        // list.
        if (files == null) {
            return apps;
        }
        for (File file : files) {
            apps.add(fromApk(file));
        }
        return apps;
    }

    private AppInfo fromApk(File file) {
        String path = file.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null && info.applicationInfo != null) {
            ApplicationInfo app = info.applicationInfo;
            // The archive's resources are read from the file itself.
            app.sourceDir = path;
            app.publicSourceDir = path;
            CharSequence label = app.loadLabel(pm);
            return new AppInfo(pm, app, info.packageName, label != null ? label : info.packageName,
                    path, file.lastModified(), true);
        }
        // Unreadable as a package: named after the file ("<package>.apk").
        String name = file.getName().substring(0, file.getName().length() - 4);
        return new AppInfo(pm, null, name, name, path, file.lastModified(), true);
    }
}
