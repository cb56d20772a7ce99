/*
 * Builds the intents that reach MainActivity or other apps. putLocation writes the location type,
 * key and path extras that browsing and folder choosing share, and createBrowse and
 * createChooseFolder add an action or flags on top. Files go out through createView, which wraps
 * the path in a FileContentProvider Uri with a read grant. Folders and parents become a browse
 * intent after LocationManager names the host that owns the path.
 */
package com.manager.smart.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

/** Builds and starts the intents the screens share. */
public class IntentFactory {
    /** Starts MainActivity to pick a folder for the shared items held by SelectionManager. */
    public static final String ACTION_SAVE_TO = "com.manager.smart.action.SAVE_TO";
    /** Starts MainActivity to pick a folder; the result carries the three extras below. */
    public static final String ACTION_CHOOSE_FOLDER = "com.manager.smart.action.CHOOSE_FOLDER";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_LOCATION_KEY = "location_key";
    public static final String EXTRA_PATH = "path";

    private IntentFactory() {
    }

    /** Puts the three location extras into the intent. */
    public static Intent putLocation(Intent intent, FileType type, int key, String path) {
        // FileType goes in as a Serializable extra, so the reader must use getSerializableExtra.
        intent.putExtra(EXTRA_LOCATION, type);
        intent.putExtra(EXTRA_LOCATION_KEY, key);
        // Returns the same intent so calls can be chained.
        return intent.putExtra(EXTRA_PATH, path);
    }

    public static Intent createBrowse(Context context, FileType type, int key, String path) {
        Intent intent = putLocation(new Intent(context, MainActivity.class), type, key, path);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top and hands it
        // the intent instead of stacking a new copy.
        return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static Intent createChooseFolder(Context context, ConnectionRequest start, String path) {
        Intent intent = new Intent(context, MainActivity.class).setAction(ACTION_CHOOSE_FOLDER);
        return putLocation(intent, start.getType(), start.getKey(), path);
    }

    public static void startSaveTo(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction(ACTION_SAVE_TO);
        // Starts the save flow in a fresh task, clearing whatever that task held.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void startFromUsb(Activity activity) {
        Intent intent = createBrowse(activity, FileType.USBSTORAGE, 0, null);
        // USB storage opens at key 0 with no path, and NEW_TASK lets it start in a task of its
        // own.
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A folder opens in this app, a file in another. */
    public static void openFile(Activity activity, FileEntry entry) {
        if (entry.isDirectory()) {
            // A folder is browsed at its own path, within the location of the host that owns it.
            ConnectionRequest request = LocationManager.forPath(entry.getPath()).getRequest();
            activity.startActivity(createBrowse(activity, request.getType(), request.getKey(), entry.getPath()));
            return;
        }
        openFile(activity, entry, entry.getMimeType(), false);
    }

    /** Views the file as the given MIME type (any type when null), through the system chooser when asked. */
    public static void openFile(Activity activity, FileEntry entry, String mimeType, boolean chooser) {
        Intent intent = createView(entry, mimeType);
        try {
            activity.startActivity(chooser ? Intent.createChooser(intent, entry.getName()) : intent);
        } catch (RuntimeException e) {
            Toast.makeText(activity, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    public static Intent createView(FileEntry entry, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileContentProvider.uriFor(entry.getPath()), mimeType == null ? "*/*" : mimeType);
        // Grants the receiving app read access to this one Uri.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static void openParent(Activity activity, FileEntry entry) {
        FileManagerHost host = LocationManager.forPath(entry.getPath());
        // A path that no host claims is opened as a local location.
        ConnectionRequest request = host != null ? host.getRequest() : ConnectionRequest.LOCAL;
        activity.startActivity(createBrowse(activity, request.getType(), request.getKey(),
                PathUtils.getParent(entry.getPath())));
    }

    public static Intent createLaunchIntent(String packageName) {
        return createAppDetails(packageName);
    }

    public static Intent createAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        return intent.setData(Uri.fromParts("package", packageName, null));
    }
}
