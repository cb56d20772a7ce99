/*
 * Builds a read-only list of diagnostic values, inflating one label/value row per value into the
 * dev_settings_rows container. Each value is read once, when the view is created, from
 * PremiumManager, AdConfig, UserManager and AdsManager. Nothing refreshes the values while the
 * screen stays open.
 */
package com.manager.smart.user;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.ads.AdsManager;

/**
 * Developer screen (DevSettingsActivity): shows, read-only, the premium, ads and LAN scan values.
 */
public class DevSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment_dev_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        // onViewCreated runs after onCreateView, so the container from
        // widget_fragment_dev_settings already exists here.
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.dev_settings_rows);
        addRow(rows, R.string.widget_dev_premium, yesNo(context, PremiumManager.isPremium()));
        addRow(rows, R.string.widget_dev_ads_enabled, yesNo(context, AdConfig.isAdsEnabled()));
        // The interval is shown in seconds: 60000 ms shows as "60".
        addRow(rows, R.string.widget_dev_ad_refresh,
                String.valueOf(AdConfig.getRefreshInterval() / 1000L));
        addRow(rows, R.string.widget_dev_min_ad_height,
                String.valueOf(UserManager.getInstance().getMinAdScreenHeight()));
        addRow(rows, R.string.widget_dev_full_screen_ad,
                yesNo(context, UserManager.getInstance().isFullScreenAdEnabled()));
        String scanAddress = AdsManager.getIpAddress();
        addRow(rows, R.string.widget_dev_scan_address,
                scanAddress != null ? scanAddress : context.getString(R.string.widget_dev_none));
    }

    private static String yesNo(Context context, boolean value) {
        return context.getString(value ? R.string.widget_dev_yes : R.string.widget_dev_no);
    }

    private void addRow(LinearLayout rows, int labelRes, String value) {
        // Inflated with attachToRoot false so the row takes layout params from rows. The row is
        // then added explicitly below.
        View row = LayoutInflater.from(rows.getContext())
                .inflate(R.layout.widget_dev_setting_row, rows, false);
        ((TextView) row.findViewById(R.id.dev_setting_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.dev_setting_value)).setText(value);
        rows.addView(row);
    }
}
