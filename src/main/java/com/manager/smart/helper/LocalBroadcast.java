/*
 * Keeps an in-process registry from action string to receivers. It delivers an intent by posting
 * one task to the main looper, which calls each matching receiver's onReceive with the context
 * from LocationManager.getContext. Register and unregister may come from any thread because the
 * registry is guarded by the instance lock. Delivery copies the list under that lock and checks
 * each receiver again on the main thread before calling it.
 */
package com.manager.smart.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.manager.smart.file.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Broadcasts inside the app only, delivered on the main thread. */
public class LocalBroadcast {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LocalBroadcast instance;

    private final Map<String, List<BroadcastReceiver>> receivers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcast() {
    }

    public static synchronized LocalBroadcast getInstance() {
        if (instance == null) {
            instance = new LocalBroadcast();
        }
        return instance;
    }

    /**
     * A receiver is added once per action, and a repeated call for the same pair does nothing. One
     * receiver may listen to several actions.
     */
    public synchronized void registerReceiver(String action, BroadcastReceiver receiver) {
        List<BroadcastReceiver> list = receivers.get(action);
        if (list == null) {
            list = new ArrayList<>();
            receivers.put(action, list);
        }
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    /**
     * Removes the receiver from every action. Lists that become empty stay in the map, and
     * sendBroadcast treats them as having no receivers.
     */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (List<BroadcastReceiver> list : receivers.values()) {
            list.remove(receiver);
        }
    }

    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets;
        synchronized (this) {
            List<BroadcastReceiver> list = receivers.get(intent.getAction());
            // An action with no list, or an empty one, returns before anything is posted.
            if (list == null || list.isEmpty()) {
                return;
            }
            // Copied so that receivers can register or unregister while the posted task walks the
            // list, with no ConcurrentModificationException.
            targets = new ArrayList<>(list);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = LocationManager.getContext();
                for (BroadcastReceiver receiver : targets) {
                    // A receiver removed meanwhile no longer hears it.
                    if (isRegistered(intent.getAction(), receiver)) {
                        receiver.onReceive(context, intent);
                    }
                }
            }
        });
    }

    /**
     * Takes the lock once per receiver, so an unregister between posting and delivery is seen.
     */
    private synchronized boolean isRegistered(String action, BroadcastReceiver receiver) {
        List<BroadcastReceiver> list = receivers.get(action);
        return list != null && list.contains(receiver);
    }
}
