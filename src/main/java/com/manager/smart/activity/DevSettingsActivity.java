/*
 * Hosts DevSettingsFragment as the whole screen of an activity titled with the debug string.
 * onCreate puts the fragment straight into the window's content area, with no layout file of its
 * own.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.user.DevSettingsFragment;

public class DevSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug);

        /* Create a new Fragment to be placed in the activity layout */
        FragmentManager manager = getFragmentManager();
        DevSettingsFragment fragment = new DevSettingsFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace is used, so a fragment restored after recreation is swapped out rather than
        // stacked under the new one.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

}
