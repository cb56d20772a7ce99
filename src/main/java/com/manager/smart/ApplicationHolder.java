package com.manager.smart;

import android.os.Handler;
import android.os.Looper;

import com.manager.smart.listener.FileChangeListener;

import java.util.concurrent.CopyOnWriteArrayList;

/** App-wide notice board: screens hear here that stored data (such as the app list) changed. */
public class ApplicationHolder {
    private static ApplicationHolder instance;

    private final CopyOnWriteArrayList<FileChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ApplicationHolder() {
    }

    public static synchronized ApplicationHolder getInstance() {
        if (instance == null) {
            instance = new ApplicationHolder();
        }
        return instance;
    }

    public void addListener(FileChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(FileChangeListener listener) {
        listeners.remove(listener);
    }

    /** On the main thread. */
    public void notifyDataChanged(final String id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FileChangeListener listener : listeners) {
                    listener.onDataChanged(id);
                }
            }
        });
    }
}
