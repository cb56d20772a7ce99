/*
 * Guides the user through granting access to an SD card or USB storage tree and, on OK, asks the
 * host activity to request that document tree. onCreate reads the location, its key and an error
 * cause from the arguments. onCreateDialog picks the title, error text and step hints by whether
 * the location is USB storage, and wires the OK button in a show listener. The OK handler and
 * onResume both consult isDocumentsUiEnabled, so the guide can first send the user to enable the
 * system documents UI and then hide step 0 once they return.
 */
package com.manager.smart.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.ActivityCallback;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.user.UserInfo;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.common.IntentFactory;
import com.socialnmobile.commons.reporter.Reporter;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeGuideDialog extends DialogFragment {

	/**
	 * location and locationKey are passed on unchanged to ConnectionRequest.create when OK is
	 * accepted.
	 */
	FileType location;
	int locationKey;
	/**
	 * 0 shows no error text; 1, 2 and 3 each select a message in onCreateDialog.
	 */
	int errorCause;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When getArguments() is null the guide falls back to SD card, key 0 and no error message.
		if (getArguments() != null) {
			errorCause = getArguments().getInt("ERROR_CAUSE", 0);

			location = (FileType) getArguments().getSerializable("LOCATION");
			locationKey = getArguments().getInt("LOCATION_KEY");
            if (location == null) {
                // The report is sent, but execution continues with location still null.
                Reporter.getInstance().createReport("INVALID DOCUMENT TREE LOCATION").attach("location:" + location).send();
            }

		} else {
			errorCause = 0;
			location = FileType.SDCARD;
			locationKey = 0;
		}
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		// This one flag decides the title, the error text, the description and step 2.
		boolean isUsb = FileType.isUsbStorage(location);

		if (isUsb)
			dialog.setTitle(R.string.location_usbstorage);
		else
			dialog.setTitle(R.string.location_sdcard);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.dialog_guide_document_tree, null, false);
		// A nonzero cause other than 1, 2 or 3 makes the error view visible without setting any
		// text on it here.
		if (errorCause != 0) {
			TextView errorView = (TextView) contentView.findViewById(R.id.document_tree_error_msg);
			errorView.setVisibility(View.VISIBLE);
			if (isUsb) {
				if (errorCause == 1)
					errorView.setText(R.string.document_tree_failed_not_root_usb);
				else if (errorCause == 2)
					errorView.setText(R.string.document_tree_failed_not_usb);
				else if (errorCause == 3)
					errorView.setText(R.string.document_tree_for_operation_usb);
			} else {
				if (errorCause == 1)
					errorView.setText(R.string.document_tree_failed_not_root_sdcard);
				else if (errorCause == 2)
					errorView.setText(R.string.document_tree_failed_not_sdcard);
				else if (errorCause == 3)
					errorView.setText(R.string.document_tree_for_operation_sdcard);
			}
		}
		TextView view = (TextView) contentView.findViewById(R.id.hint_desc);
		if (isUsb)
			view.setText(R.string.hint_document_tree_usb);
		else
			view.setText(R.string.hint_document_tree_sdcard);

		view = (TextView) contentView.findViewById(R.id.hint_steps_0);
		view.setText(R.string.hint_document_tree_steps_0);
		// Step 0 becomes visible only while the documents UI package is disabled. onResume() hides
		// it again once the package reports enabled.
		if (!isDocumentsUiEnabled(getActivity())) {
			view.setVisibility(View.VISIBLE);
		}

		view = (TextView) contentView.findViewById(R.id.hint_steps_1);
		view.setText(R.string.hint_document_tree_steps_1);

		view = (TextView) contentView.findViewById(R.id.hint_steps_2);
		if (isUsb)
			view.setText(R.string.hint_document_tree_steps_2_usb);
		else
			view.setText(R.string.hint_document_tree_steps_2_sdcard);

		view = (TextView) contentView.findViewById(R.id.hint_steps_3);
		view.setText(R.string.hint_document_tree_steps_3);

		dialog.setView(contentView);

		dialog.setNegativeButton(android.R.string.cancel, new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int id) {
				// Only SD card cancels are recorded through UserInfo; a cancel for any other
				// location just closes the dialog.
				if (location == FileType.SDCARD) {
					UserInfo.onSdcardGuideCanceled(DocumentTreeGuideDialog.this.getContext());
				}
			}
		});
		// The null listener still creates the button; its click handler is replaced in onShow.
		dialog.setPositiveButton(android.R.string.ok, null);

		final AlertDialog alertDialog = dialog.create();
		// With back press and outside touches both disabled, only Cancel or an accepted OK closes
		// the guide.
		setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		// The OK click is bound here rather than through setPositiveButton(ok, ...) so that the early
		// return below can leave the guide open while the documents UI still has to be enabled.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				// The button is fetched in onShow because AlertDialog creates its buttons only
				// when it is shown.
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new SafeClickListener() {
					@Override public void onSafeClick(View v) {
						Activity activity = DocumentTreeGuideDialog.this.getActivity();
						// With no activity, the request is skipped but the dialog is still
						// dismissed below.
						if (activity != null) {
							if (!isDocumentsUiEnabled(activity)) {
								launchDocumentsUi();
								return;
							}
							// The cast assumes getActivity() implements ActivityCallback; any other host
							// throws ClassCastException.
							ActivityCallback callback = (ActivityCallback)(DocumentTreeGuideDialog.this.getActivity());
							callback.requestDocumentTree(ConnectionRequest.create(location, locationKey));
						}
						// dismissAllowingStateLoss avoids the exception that dismiss() throws
						// after the host's state has been saved.
						DocumentTreeGuideDialog.this.dismissAllowingStateLoss();
					}
				});
			}
		});

		return alertDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume can run before the dialog or its window exists, so both are checked first.
		if (getDialog() == null || getDialog().getWindow() == null)
			return;
		View view = getDialog().getWindow().findViewById(R.id.hint_steps_0);
		// Step 0 is hidden only when it was shown and the package now reports enabled, for example
		// after the user enabled it and came back.
		if (view.getVisibility() == View.VISIBLE && isDocumentsUiEnabled(getActivity())) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the package's enabled flag. Any exception, such as the package not being found,
	 * yields true, so OK never sends the user to a missing app.
	 */
	boolean isDocumentsUiEnabled(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.android.documentsui", 0);
			return appInfo.enabled;

		} catch (Exception e) {
			return true;
		}
	}

	void launchDocumentsUi() {
		// The launch intent comes from IntentFactory for the documents UI package.
		Intent intent = IntentFactory.createLaunchIntent("com.android.documentsui");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no activity handles the intent, the no_application message appears on the
			// activity's content view.
			Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_application, 0).show();
		}

	}
}
