/*
 * Renames a storage location's account entry, found by a FileType and an integer key that
 * newInstance takes from a ConnectionRequest. createDialog fills the field through currentName.
 * submit stores the trimmed text through saveName, notifies the target fragment and dismisses.
 * Both helpers choose the same store: CloudAccounts itself for locations that use an account list,
 * otherwise the AccountEditor from CloudAccounts.getEditor.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.listener.OnRefreshListener;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.AccountEditor;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;

public class LocationRenameDialog extends BaseDialogFragment {

	public static LocationRenameDialog newInstance(ConnectionRequest request) {
		LocationRenameDialog dialog = new LocationRenameDialog();

		Bundle args = new Bundle();
		args.putSerializable("LOCATION", request.getLocation());
		args.putInt("LOCATION_KEY", request.getLocationKey());

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * These are set only in onReadArguments, which runs on a fresh creation, so every helper
	 * depends on that call having happened.
	 */
	private FileType location;
	private int locationKey;

	private TextInputLayout filenameLayout;
	private EditText filenameInput;

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		location = (FileType) getArguments().getSerializable("LOCATION");
		locationKey = getArguments().getInt("LOCATION_KEY");
	}

	@Override
	public Dialog createDialog() {
		String name = currentName();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_rename_file);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.dialog_filename_input, null, false);
		filenameLayout = (TextInputLayout) contentView.findViewById(R.id.filename_layout);
		filenameInput = (EditText) contentView.findViewById(R.id.file_name);
		filenameInput.setText(name);

		// Selecting the whole name lets typing replace it at once.
		filenameInput.selectAll();
		filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Enter from a hardware key or Done from the IME submits, just as OK does.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						    || (actionId == EditorInfo.IME_ACTION_DONE)) {
					submit();
					return true;
				}
				return false;
			}
		});

		dialog
			.setCancelable(true)
			.setView(contentView)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, null);
		final AlertDialog alertDialog = dialog.create();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						submit();
					}
				});
			}
		});

		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	String currentName() {
		// The same branch as in saveName, so the name is read from and written to the same store.
		if (FileType.usesAccountList(location)) {
			CloudAccounts accounts = CloudAccounts.get(getActivity(), location);
			return accounts.getAccount(locationKey).getName();
		} else {
			AccountEditor editor = CloudAccounts.getEditor(getActivity(), location);
			return editor.getAccount(locationKey).getName();
		}
	}

	/**
	 * An empty name falls back to a default instead of being stored blank: the location's display
	 * name for account lists, otherwise the editor entry's title.
	 */
	void saveName(String name) {
		if (FileType.usesAccountList(location)) {
			CloudAccounts accounts = CloudAccounts.get(getActivity(), location);
			if (TextUtils.isEmpty(name))
				name = location.getDisplayName(getActivity());
			accounts.setName(locationKey, name);
		} else {
			AccountEditor editor = CloudAccounts.getEditor(getActivity(), location);
			if (TextUtils.isEmpty(name))
				name = editor.getEntry(locationKey).getTitle();
			editor.setName(locationKey, name);
		}
	}

	/**
	 * No text check is done here: any trimmed input, empty included, goes to saveName.
	 */
	public void submit() {
		String text = filenameInput.getText().toString().trim();
		saveName(text);
		// The refresh happens only when getTargetFragment() implements OnRefreshListener.
		if (getTargetFragment() instanceof OnRefreshListener)
			((OnRefreshListener)(getTargetFragment())).onRefresh(location, locationKey);
		// The dialog is dismissed after the refresh, whether or not a listener was notified.
		dismiss();
	}

}
