/*
 * Asks the user how to resolve one file conflict reported by a file task (skip, overwrite or
 * rename) and passes the answer with an apply-to-all flag to a ConflictListener. onReadArguments
 * turns the conflict code into a message. createDialog offers overwrite and rename only for
 * CONFLICT_EXISTS, and the apply-to-all checkbox only when the applyToAll argument is set. The
 * checkbox state lives in applyToAllChecked and is read when a button is clicked.
 * setDismissOnResume lets a caller close the dialog the next time it resumes.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import com.velvatra.infinite.free.R;
import com.manager.smart.task.FileTask;
import com.socialnmobile.commons.reporter.Reporter;

public class FileConflictDialog extends BaseDialogFragment {

	public static interface ConflictListener  {
		void onConflictResolved(int action, boolean forAll);
	}

	/**
	 * This must be set through setListener before any button is clicked, because the click handler
	 * calls it directly.
	 */
	private ConflictListener listener;

	private String title;
	private String fileName;
	private boolean isDirectory;
	private int conflictCode;
	private boolean applyToAll;
	private boolean directoryRename;
	private String message;

	private boolean dismissOnResume;

	private boolean applyToAllChecked = false;

	public void setListener(ConflictListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReadArguments() {
		super.onReadArguments();

		title = getArguments().getString("progressTypeString");
		fileName = getArguments().getString("fileName");
		isDirectory = getArguments().getBoolean("isDirectory", false);
		// errCode selects the message below and decides which buttons createDialog adds.
		conflictCode = getArguments().getInt("errCode");
		applyToAll = getArguments().getBoolean("applyToAll", false);
		directoryRename = getArguments().getBoolean("directoryRename", false);

		switch (conflictCode) {
			case FileTask.CONFLICT_EXISTS:
				message = getString(R.string.msg_overwrite_file, fileName);
				break;
			case FileTask.CONFLICT_OTHER_TYPE:
				if (isDirectory)
					message = getString(R.string.msg_same_file_name_differnt_type);
				else
					message = getString(R.string.msg_same_folder_name_differnt_type);
				break;
			case FileTask.CONFLICT_SUBFOLDER:
				message = getString(R.string.msg_subfolder_of_source);
				break;
			case FileTask.CONFLICT_SAME_FILE:
				message = getString(R.string.msg_is_same_file);
				break;
			default:
				// Any other code fails the JUnit assertion, which throws AssertionFailedError.
				Assert.assertTrue("Not reachable", false);
		}
	}

	@Override
	public Dialog createDialog() {
		// Back press is disabled, so the user has to pick one of the buttons.
		setCancelable(false);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		dialog.setTitle(title);
		dialog.setMessage(message);

		// This flag lets only the first click deliver an answer; any later click is reported and
		// dropped.
		final AtomicBoolean handled = new AtomicBoolean(false);
		DialogClickListener clickListener = new DialogClickListener() {
			@Override public void onDialogClick(DialogInterface dialog, int which) {
				if (handled.get()) {
					Reporter.getInstance().createEvent("ONRESULT CALLED TWICE").send();
					return;
				}
				handled.set(true);

				int action = 1;
				// The button pressed maps to the answer: positive to overwrite, neutral to rename,
				// negative to skip.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						action = FileTask.ANSWER_OVERWRITE;
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						action = FileTask.ANSWER_RENAME;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						action = FileTask.ANSWER_SKIP;
						break;
				}
				listener.onConflictResolved(action, applyToAllChecked);
			}
		};
		dialog.setNegativeButton(R.string.dialog_button_skip, clickListener);

		if (conflictCode == FileTask.CONFLICT_EXISTS) {
			dialog.setPositiveButton(R.string.dialog_button_overwrite, clickListener);

			// Rename is offered for files, and for folders only when the directoryRename argument
			// is true.
			if (!isDirectory || directoryRename)
				dialog.setNeutralButton(R.string.dialog_button_rename, clickListener);

			if (applyToAll) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_overwrite_file, null, false);
				final CheckBox applyToAllBox = (CheckBox) view.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all);

				dialog.setView(view);

				applyToAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The field follows the checkbox so the click handler reads its state at
						// the moment of the click.
						applyToAllChecked = isChecked;
					}
				});
			}
		}

		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	/**
	 * Requests one dismissal at the next onResume.
	 */
	public void setDismissOnResume(boolean dismissOnResume) {
		this.dismissOnResume = dismissOnResume;
	}

	@Override public void onResume() {
		super.onResume();
		if (dismissOnResume) {
			// The flag is cleared before dismissing so the dismissal happens only once.
			dismissOnResume = false;
			dismiss();
		}
		AlertDialog alert = (AlertDialog) getDialog();
		if (alert != null) {
			// The focus moves to the positive button each time the dialog resumes.
			alert.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
		}
	}

}
