package com.manager.smart.activity;

import android.os.Bundle;
import android.supports.v4.a.s;
import android.supports.v7.app.e_2;
import android.supports.v7.widget.Toolbar;
import android.view.View;

import com.velvatra.FBNativeAdUtils;
import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.fragment.SettingsFragment;

/**
 * Shows SettingsFragment under a toolbar whose navigation button closes the activity.
 */
public class SettingsActivity extends e_2 {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        FBNativeAdUtils.loadFBNativeAd(this, "YOUR_FB_PLACEMENT_ID_SETTINGS");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        h().a(R.string.menu_settings);
        h().a(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A new SettingsFragment is created and committed on every onCreate; savedInstanceState is
        // not checked.
        s transaction = f().a();
        transaction.b(R.id.fragment_container, new SettingsFragment());
        transaction.b();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
