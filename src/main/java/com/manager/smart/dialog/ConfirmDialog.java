/*
 * Shows a yes/no dialog whose title, message and button labels are string resource ids passed
 * through newInstance. onAttach copies the ids from the arguments before the dialog is built. Each
 * button reports to the hosting activity only when that activity implements Callback.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialog extends BaseDialogFragment {
	int title;
	int message;
	int positive;
	int negative;


	public static ConfirmDialog newInstance(int title, int message, int positive, int negative) {
		Bundle args = new Bundle();
		args.putInt("TITLE", title);
		args.putInt("MESSAGE", message);
		args.putInt("POSITIVE", positive);
		args.putInt("NEGATIVE", negative);
		ConfirmDialog frag = new ConfirmDialog();
		frag.setArguments(args);
		return frag;
	}

	public ConfirmDialog() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Bundle.getInt gives 0 for a key that was never put, so the dialog has to be created
		// through newInstance to get real resource ids.
		title = getArguments().getInt("TITLE");
		message = getArguments().getInt("MESSAGE");
		positive = getArguments().getInt("POSITIVE");
		negative = getArguments().getInt("NEGATIVE");
	}

	public Dialog buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positive, new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int which) {
				// When the activity does not implement Callback, the click is not reported
				// anywhere, and the same holds for the negative button.
				if(getActivity() instanceof Callback) {
					((Callback)getActivity()).onPositive(ConfirmDialog.this);
				}
			}
		});
		builder.setNegativeButton(negative, new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int which) {
				if(getActivity() instanceof Callback) {
					((Callback)getActivity()).onNegative(ConfirmDialog.this);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
	public Dialog createDialog() {
		return buildDialog(getActivity());
	}

	public interface Callback {
		public void onPositive(ConfirmDialog dialog);
		public void onNegative(ConfirmDialog dialog);
	}
}
