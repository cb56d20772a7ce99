/*
 * Inflates the settings layout and ties each switch to a boolean in the app's default
 * SharedPreferences. A switch shows the stored value when the view is created, and every toggle is
 * saved at once.
 */
package com.manager.smart.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.velvatra.infinite.free.R;

/**
 * The app's settings screen (in SettingsActivity). Each switch writes its value to the default
 * SharedPreferences.
 */
public class SettingsFragment extends android.app.Fragment {

    /** Whether file lists show hidden files (names starting with a dot). */
    public static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.widget_fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no stored value the switch starts off, so hidden files stay hidden until the user
        // turns them on.
        bindSwitch(view, R.id.settings_show_hidden_files, KEY_SHOW_HIDDEN_FILES, false);
    }

    private void bindSwitch(View root, int id, final String key, boolean defaultValue) {
        CompoundButton button = (CompoundButton) root.findViewById(id);
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(root.getContext().getApplicationContext());
        // The stored state is applied before the listener is attached, so this first setChecked
        // does not write the value back.
        button.setChecked(prefs.getBoolean(key, defaultValue));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory value right away and writes to disk in the
                // background.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
