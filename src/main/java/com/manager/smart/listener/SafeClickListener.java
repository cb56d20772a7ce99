/*
 * onClick is final, so subclasses put their action in onSafeClick and cannot override the debounce
 * away.
 */
package com.manager.smart.listener;

import android.os.SystemClock;
import android.view.View;

/** Drops a click within the debounce time of the last one let through, so a double tap runs once. */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long DEFAULT_DEBOUNCE_MS = 500L;

    private final long debounceMs;
    /**
     * -1 means no click has passed yet, so the first click always goes through.
     */
    private long lastClickTime = -1;

    public SafeClickListener() {
        this(DEFAULT_DEBOUNCE_MS);
    }

    public SafeClickListener(long debounceMs) {
        this.debounceMs = debounceMs;
    }

    @Override
    public final void onClick(View v) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot block clicks or let them
        // through.
        long now = SystemClock.elapsedRealtime();
        // With 500 ms, clicks at 1000, 1300 and 1600 ms run the first and the third. A dropped
        // click does not move the mark, so 1600 is compared with 1000.
        if (lastClickTime >= 0 && now - lastClickTime < debounceMs) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
