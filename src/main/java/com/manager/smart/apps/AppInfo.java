package com.manager.smart.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

/**
 * One app: installed, or an APK in the backup folder. The label and icon come from the package
 * manager; the icon is loaded on first use.
 */
public class AppInfo {
    private final PackageManager pm;
    private final ApplicationInfo appInfo;
    private final String packageName;
    private final CharSequence name;
    private final String apkPath;
    private final long size;
    private final long updateTime;
    private final boolean userApp;
    private Drawable icon;

    AppInfo(PackageManager pm, ApplicationInfo appInfo, String packageName, CharSequence name,
            String apkPath, long updateTime, boolean userApp) {
        this.pm = pm;
        this.appInfo = appInfo;
        this.packageName = packageName;
        this.name = name;
        this.apkPath = apkPath;
        this.size = apkPath == null ? 0 : new File(apkPath).length();
        this.updateTime = updateTime;
        this.userApp = userApp;
    }

    /** An installed package. */
    static AppInfo fromPackage(PackageManager pm, PackageInfo info) {
        ApplicationInfo app = info.applicationInfo;
        CharSequence label = app != null ? app.loadLabel(pm) : null;
        boolean user = app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        return new AppInfo(pm, app, info.packageName, label != null ? label : info.packageName,
                app != null ? app.sourceDir : null, info.lastUpdateTime, user);
    }

    public String getPackageName() {
        return packageName;
    }

    public CharSequence getName() {
        return name;
    }

    /** The app's icon; the system's default app icon when it has none. */
    public synchronized Drawable getIcon() {
        if (icon == null) {
            icon = appInfo != null ? appInfo.loadIcon(pm) : pm.getDefaultActivityIcon();
        }
        return icon;
    }

    /** Installed by the user rather than part of the system image. */
    public boolean isUserApp() {
        return userApp;
    }

    /** The APK file. */
    public String getApkPath() {
        return apkPath;
    }

    /** The size of the APK in bytes. */
    public long getSize() {
        return size;
    }

    /** When the app was installed or last updated (for a backup: when it was written). */
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * The comparator for a sort order as SortSettings gives it ("NameUp", "DateDown", "SizeUp"
     * ...; other fields sort by name); null for no order.
     */
    public static Comparator<AppInfo> getComparator(String order) {
        if (order == null) {
            return null;
        }
        String key = order.endsWith("NoSeparate") ? order.substring(0, order.length() - "NoSeparate".length()) : order;
        boolean descending = key.endsWith("Down");
        Comparator<AppInfo> comparator;
        if (key.startsWith("Date")) {
            comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    int r = Long.compare(a.updateTime, b.updateTime);
                    return r != 0 ? r : compareNames(a, b);
                }
            };
        } else if (key.startsWith("Size")) {
            comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    int r = Long.compare(a.size, b.size);
                    return r != 0 ? r : compareNames(a, b);
                }
            };
        } else {
            comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    return compareNames(a, b);
                }
            };
        }
        return descending ? Collections.reverseOrder(comparator) : comparator;
    }

    private static int compareNames(AppInfo a, AppInfo b) {
        int r = String.CASE_INSENSITIVE_ORDER.compare(a.name.toString(), b.name.toString());
        return r != 0 ? r : a.packageName.compareTo(b.packageName);
    }

    @Override
    public String toString() {
        return packageName;
    }
}
