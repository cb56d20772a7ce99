/*
 * Offers cloud and remote location choices in one dialog, as two lists on a two-page ViewPager
 * switched by a two-tab TabLayout. onCreateDialog inflates a single layout holding both lists,
 * wires each list to its adapter and click handler, and sizes the pager to fit the longer list.
 * NetworkPagerAdapter creates no pages; it hands back the lists already in the inflated layout, so
 * position 0 maps to list1 (cloud) and position 1 to list2 (remote). A tap adds the picked
 * location through MainActivity and closes the dialog.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvatra.infinite.free.R;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.widget.LocationListAdapter;

public class NetworkChooserDialog extends DialogFragment {
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Context ctx = builder.getContext();

        // Both adapters use the builder's themed context, the same one used to inflate the layout.
        final LocationListAdapter cloudAdapter = LocationListAdapter.createCloudAdapter(ctx);
        final LocationListAdapter remoteAdapter = LocationListAdapter.createRemoteAdapter(ctx);

        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View content = layoutInflater.inflate(R.layout.dialog_choose_network, null, false);
        ListView cloudList = (ListView) content.findViewById(R.id.list1);
        cloudList.setAdapter(cloudAdapter);
        cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationListAdapter.LocationItem item = cloudAdapter.getLocationItem(position);
                // The location is added only when isAdded() is true and the host is a MainActivity.
                // dismissAllowingStateLoss() below runs either way.
                if (isAdded() && getActivity() instanceof MainActivity) {
                	((MainActivity) getActivity()).getLocationHandler().addLocation(item.type, item.data);
                }
                dismissAllowingStateLoss();
            }
        });
        ListView remoteList = (ListView) content.findViewById(R.id.list2);
        remoteList.setAdapter(remoteAdapter);
        remoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationListAdapter.LocationItem item = remoteAdapter.getLocationItem(position);
                if (isAdded() && getActivity() instanceof MainActivity) {
                	((MainActivity) getActivity()).getLocationHandler().addLocation(item.type, item.data);
                }
                dismissAllowingStateLoss();
            }
        });

        final TabLayout tabLayout = (TabLayout) content.findViewById(R.id.tab_layout);
        // Tab order must match the pager positions in NetworkPagerAdapter: cloud first, remote
        // second.
        addTab(tabLayout, "CLOUD", R.string.location_cloud);
        addTab(tabLayout, "REMOTE", R.string.location_remote);
        
        builder.setView(content);
        builder.setCancelable(true);
        
        final ViewPager pager = (ViewPager) content.findViewById(R.id.view_pager);
        // Sizes the pager for the longer list at 48 dp per row plus 10 dp, converted to pixels;
        // for 3 cloud and 5 remote entries that is 5 * 48 + 10 = 250 dp.
        pager.getLayoutParams().height = CommonUtils.dpToPx(ctx, Math.max(cloudAdapter.getCount(), remoteAdapter.getCount()) * 48 + 10);
        NetworkPagerAdapter adapter = new NetworkPagerAdapter();
        // A limit of 2 keeps both pages instantiated, so neither list reaches destroyItem while
        // the user switches tabs.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        // Two listeners keep the tabs and the pager in step in both directions: swiping updates
        // the selected tab, and tapping a tab moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}
	
	/**
	 * Tabs are appended in call order, so each call's position becomes its pager index.
	 */
	private void addTab(TabLayout tabLayout, String tag, int title) {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setTag(tag);
		tab.setText(title);
		tabLayout.addTab(tab);
	}
	
	public static class NetworkPagerAdapter extends android.support.v4.view.PagerAdapter {
		NetworkPagerAdapter() {
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the views themselves, so identity is the match test.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Looks up the matching list inside the container instead of inflating a new view; a
			// position other than 0 or 1 returns null.
			View listView = null;
			switch (position) {
			case 0:
				listView = container.findViewById(R.id.list1);
				break;
			case 1:
				listView = container.findViewById(R.id.list2);
				break;
			}
			return listView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return 2;
		}
	}
}
