package com.manager.smart.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.manager.smart.common.IntentFactory;

/**
 * Forwards a USB attach to IntentFactory.startFromUsb and always finishes.
 */
public class UsbAttachActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attach events in the first minutes after boot are ignored.
        long uptime = SystemClock.uptimeMillis();
        // uptimeMillis stops during deep sleep, so 180000 ms is three minutes of awake time.
        if (uptime < 180000 /* 3분 이하 */) {
            finish();
            return;
        }

        IntentFactory.startFromUsb(this);
        finish();
    }
}
