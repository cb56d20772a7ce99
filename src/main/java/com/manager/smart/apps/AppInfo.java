/*
 * Holds what the app lists show and sort by for one package: label, icon, APK size, update time
 * and whether it is a user app. fromPackage builds one from an installed PackageInfo, and
 * getComparator turns a sort-order string into a Comparator over these fields.
 */
package com.manager.smart.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

/** One app: installed, or an APK in the backup folder. */
public class AppInfo {
    private final PackageManager pm;
    private final ApplicationInfo appInfo;
    private final String packageName;
    private final CharSequence name;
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
        // Size is the APK file's length, or 0 when there is no path.
        this.size = apkPath == null ? 0 : new File(apkPath).length();
        this.updateTime = updateTime;
        this.userApp = userApp;
    }

    static AppInfo fromPackage(PackageManager pm, PackageInfo info) {
        ApplicationInfo app = info.applicationInfo;
        CharSequence label = app != null ? app.loadLabel(pm) : null;
        // Without an ApplicationInfo the app counts as a user app, is labelled by its package name
        // and has size 0.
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

    /**
     * Loaded on the first call and kept; synchronized so two threads do not both load it.
     */
    public synchronized Drawable getIcon() {
        if (icon == null) {
            icon = appInfo != null ? appInfo.loadIcon(pm) : pm.getDefaultActivityIcon();
        }
        return icon;
    }

    public boolean isUserApp() {
        return userApp;
    }

    public static Comparator<AppInfo> getComparator(String order) {
        if (order == null) {
            return null;
        }
        // A "NoSeparate" suffix is dropped before the order is read, so "SizeDownNoSeparate" sorts
        // like "SizeDown": by size, then reversed. Keys starting with neither "Date" nor "Size"
        // sort by name only.
        String key = order.endsWith("NoSeparate") ? order.substring(0, order.length() - "NoSeparate".length()) : order;
        final boolean date = key.startsWith("Date");
        final boolean size = key.startsWith("Size");
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                int r = date ? Long.compare(a.updateTime, b.updateTime) : size ? Long.compare(a.size, b.size) : 0;
                if (r == 0) {
                    // Ties go to the case-insensitive label, then to the package name, so two
                    // different packages never compare equal.
                    r = String.CASE_INSENSITIVE_ORDER.compare(a.name.toString(), b.name.toString());
                }
                return r != 0 ? r : a.packageName.compareTo(b.packageName);
            }
        };
        return key.endsWith("Down") ? Collections.reverseOrder(comparator) : comparator;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
