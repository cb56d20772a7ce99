package com.manager.smart.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import com.velvatra.FBNativeAdUtils;
import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.fragment.SettingsFragment;

/**
 * Hosts the settings screen. It installs the toolbar as the action bar with an up arrow that
 * finishes the activity, places a SettingsFragment into the fragment container, and records a
 * screen view on each start.
 */
public class SettingsActivity extends Activity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        FBNativeAdUtils.loadFBNativeAd(this, "YOUR_FB_PLACEMENT_ID_SETTINGS");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);

        getActionBar().setTitle(R.string.menu_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes the activity directly instead of going through options-menu
        // handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Using replace keeps only one SettingsFragment in the container.
        transaction.replace(R.id.fragment_container, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen is recorded under the plain class name on every start, including returns from
        // the background.
        AnalyticsTracker.getInstance().trackScreen(this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
