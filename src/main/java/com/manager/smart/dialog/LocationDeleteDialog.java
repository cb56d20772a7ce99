/*
 * Confirms and then removes a list of saved locations, each named by a location type and an
 * integer key. It follows the same steps as DeleteDialog but works on the location store instead
 * of the account store. The requests are split into parallel location and key lists in the
 * arguments. After OK, DeleteTask shows an indeterminate progress dialog and removes the entries
 * in a background loop. It posts each removal to the target fragment and finally reports how many
 * were removed.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.manager.smart.FileType;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.listener.OnSelectionListener;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;

import java.util.ArrayList;
import java.util.List;

public class LocationDeleteDialog extends BaseDialogFragment {
	private List<FileType> locations;
	private List<Integer> keys;
	/**
	 * Main-looper handler that the background loop uses to deliver onFileDeleted on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	
	public static LocationDeleteDialog newInstance(List<ConnectionRequest> requests) {
		LocationDeleteDialog dialog = new LocationDeleteDialog();
		Bundle args = new Bundle();
		ArrayList<FileType> locations = new ArrayList<FileType>();
		ArrayList<Integer> keys = new ArrayList<Integer>();

		for(ConnectionRequest request : requests) {
			locations.add(request.getLocation());
			keys.add(request.getKey());
		}

		args.putSerializable("locations", locations);
		args.putIntegerArrayList("keys", keys);
		dialog.setArguments(args);
		return dialog;
	}

	public LocationDeleteDialog() { }

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		// The unchecked cast relies on newInstance having stored an ArrayList of FileType under
		// this key.
		locations = (List<FileType>)getArguments().getSerializable("locations");
		keys = getArguments().getIntegerArrayList("keys");
	}

	@Override
	public Dialog createDialog() {
		// The message counts the requests, e.g. 2 selects the plural form for 2 with 2 filled in.
		int count = locations.size();
		Resources resources = getActivity().getResources();
		String message = resources.getQuantityString(com.velvatra.infinite.free.R.plurals.confirm_delete_items_plurals, count, count);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(com.velvatra.infinite.free.R.string.dialog_title_delete)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogClickListener() {
					@Override
					public void onDialogClick(DialogInterface dialog, int which) {
						new DeleteTask().execute();
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	private class DeleteTask extends BaseAsyncTask<Void, Void, Void> {
		Context context = getActivity().getApplicationContext();
		private ProgressDialog progressDialog;
		private int deletedCount = 0;

		public DeleteTask() {
			super(Priority.HIGH);
			// The progress dialog is built with the activity in the constructor, so the task must
			// be created while the fragment is attached, as it is from the OK click.
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getString(com.velvatra.infinite.free.R.string.deleting));
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for(int i=0; i < locations.size(); i++) {
				final FileType location = locations.get(i);
				final int key = keys.get(i);
				// Removes by key from the store that CloudAccounts returns for this location type.
				CloudAccounts.getLocationStore(context, location).remove(key);
				notifyFileDeleted(location, key);
				deletedCount ++;
			}
			return null;
		}

		void notifyFileDeleted(final FileType location, final int key) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getTargetFragment() instanceof OnSelectionListener) {
						((OnSelectionListener) getTargetFragment()).onFileDeleted(location, key);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after the loop; the total goes to the target fragment once the progress dialog
			// is closed.
			progressDialog.dismiss();
			if( getTargetFragment() instanceof OnSelectionListener) {
				((OnSelectionListener) getTargetFragment()).onDeleteFinished(deletedCount);
			}
			super.onPostExecute(result);
		}
	}
}
