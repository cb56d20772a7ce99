/*
 * Registers one receiver per location, on the application context, for media mounted, unmounted,
 * removed, eject and bad-removal broadcasts with file URIs. When any of these arrives, the
 * location's FileListController is reset and ACTION_STORAGE_STATUS_CHANGED is sent in-app through
 * LocalBroadcast. A static map from request to receiver keeps registration single per location and
 * lets unregister find the instance; the map is its own lock.
 */
package com.manager.smart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.manager.smart.FileListController;
import com.manager.smart.helper.LocalBroadcast;
import com.manager.smart.util.ConnectionRequest;

import java.util.HashMap;
import java.util.Map;

/** Watches the storage media for a location: a mount or removal drops its scan. */
public class StorageCheckReceiver extends BroadcastReceiver {
    public static final String ACTION_STORAGE_STATUS_CHANGED = "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED";

    /**
     * Keyed by ConnectionRequest's equals and hashCode, so equal requests count as the same
     * location.
     */
    private static final Map<ConnectionRequest, StorageCheckReceiver> registered = new HashMap<>();
    private static Context application;

    private final ConnectionRequest request;

    /**
     * Made with no location, this receiver only sends the in-app broadcast.
     */
    public StorageCheckReceiver() {
        this(null);
    }

    StorageCheckReceiver(ConnectionRequest request) {
        this.request = request;
    }

    /** A second call for the same location does nothing. */
    public static void register(Context context, ConnectionRequest request) {
        synchronized (registered) {
            // Falls back to the given context when it reports no application context.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Compared by identity; a different application object clears every earlier entry.
            if (app != application) {
                // A new application (a new start): the receivers of the earlier one went with it.
                registered.clear();
                application = app;
            }
            if (registered.containsKey(request)) {
                return;
            }
            StorageCheckReceiver receiver = new StorageCheckReceiver(request);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry the volume as a file URI, and a filter with no data scheme
            // would not match them.
            filter.addDataScheme("file");
            // The export flag exists from API 33. A not-exported receiver still gets these system
            // broadcasts.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
            // Stored only after registration has returned, so a registerReceiver that throws
            // leaves no entry.
            registered.put(request, receiver);
        }
    }

    public static void unregister(Context context, ConnectionRequest request) {
        synchronized (registered) {
            // Removing first means a second unregister finds nothing and skips unregisterReceiver.
            StorageCheckReceiver receiver = registered.remove(request);
            if (receiver != null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                app.unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (request != null) {
            // Every listed media action, on any volume, resets this location's controller; the
            // intent's volume is not compared.
            FileListController.controllerFor(request).reset();
        }
        LocalBroadcast.getInstance().sendBroadcast(new Intent(ACTION_STORAGE_STATUS_CHANGED));
    }
}
