/*
 * Shows a cancelable list dialog of either cloud or remote location choices, picked by a FileType
 * that one of the two factory methods stores in the fragment arguments. onAttach copies that
 * argument into the location field, and onCreateDialog then uses it to choose both the list
 * adapter and the title. Tapping an entry passes the item's type and data to the host
 * MainActivity's location handler.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.widget.LocationListAdapter;

public class AddLocationDialog extends DialogFragment {
	
	/**
	 * Set in onAttach; any value other than CLOUD, including null, selects the remote adapter and
	 * title.
	 */
	private FileType location;
	
	public static AddLocationDialog newCloudInstance() {
		AddLocationDialog dialog = new AddLocationDialog();
		
		Bundle args = new Bundle();
		// Key must match the one read back in onAttach(Activity).
		args.putSerializable("LOCATION", FileType.CLOUD);
		dialog.setArguments(args);

		return dialog;
	}
	
	public static AddLocationDialog newRemoteInstance() {
		AddLocationDialog dialog = new AddLocationDialog();
		
		Bundle args = new Bundle();
		args.putSerializable("LOCATION", FileType.REMOTE);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreateDialog, so location is ready when the adapter is chosen; this
		// expects the fragment to have been built by a factory method so that arguments exist.
		location = (FileType) getArguments().getSerializable("LOCATION");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LocationListAdapter adapter;
        if (location == FileType.CLOUD) {
        	adapter = LocationListAdapter.createCloudAdapter(builder.getContext());
        } else {
        	adapter = LocationListAdapter.createRemoteAdapter(builder.getContext());
        }
        
        builder.setAdapter(adapter, new DialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which) {
                // Drops the selection if the fragment is no longer attached, since there is then
                // no activity to pass it to.
                if (isAdded()) {
                    LocationListAdapter.LocationItem item = adapter.getLocationItem(which);

                    // A host that is not a MainActivity gets no callback, and the choice is lost.
                    if (getActivity() instanceof MainActivity) {
                    	((MainActivity) getActivity()).getLocationHandler().addLocation(item.type, item.data);
                    }
                }
            }
        });

        if (location == FileType.CLOUD) {
        	builder.setTitle(R.string.dialog_title_add_cloud);
        } else {
        	builder.setTitle(R.string.dialog_title_add_remote);
        }
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}

}
