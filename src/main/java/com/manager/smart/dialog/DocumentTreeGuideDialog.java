package com.manager.smart.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.supports.design.widget.Snackbar;
import android.supports.v4.a.h;
import android.supports.v7.app.d_2;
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

/**
 * Guide shown before asking for a document tree for SD card or USB storage. A non-zero errorCause
 * adds a message: causes 1, 2 and 3 each pick a USB or SD card string, and 0 shows none.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeGuideDialog extends h {

	FileType location;
	int locationKey;
	int errorCause;

	@Override public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		// When l() is null the guide falls back to SD card, key 0 and no error message.
		if (l() != null) {
			errorCause = l().getInt("ERROR_CAUSE", 0);

			location = (FileType) l().getSerializable("LOCATION");
			locationKey = l().getInt("LOCATION_KEY");
            // A missing location is only reported; the dialog carries on with location null.
            if (location == null) {
                Reporter.getInstance().createReport("INVALID DOCUMENT TREE LOCATION").attach((Object)("location:" + location)).send();
            }

		} else {
			errorCause = 0;
			location = FileType.SDCARD;
			locationKey = 0;
		}
	}

	@Override public Dialog c(Bundle savedInstanceState) {
		d_2.a_2 dialog = new d_2.a_2(p());
		boolean isUsb = FileType.isUsbStorage(location);

		if (isUsb)
			dialog.a(R.string.location_usbstorage);
		else
			dialog.a(R.string.location_sdcard);

		LayoutInflater infalter = LayoutInflater.from(p());
		View contentView = infalter.inflate(R.layout.dialog_guide_document_tree, null, false);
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
		// Step 0 becomes visible only while the documents UI package is disabled. C() hides it
		// again once the package reports enabled.
		if (!isDocumentsUiEnabled(p())) {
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

		dialog.b(contentView);

		dialog.b(android.R.string.cancel, new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int id) {
				// Only the SD card location records a cancel; USB cancels record nothing.
				if (location == FileType.SDCARD) {
					UserInfo.onSdcardGuideCanceled(DocumentTreeGuideDialog.this.o());
				}
			}
		});
		dialog.a(android.R.string.ok, null);

		final d_2 alertDialog = dialog.b();
		// Together with the next line, this keeps the guide from being closed except through its
		// buttons.
		b(false);
		alertDialog.setCanceledOnTouchOutside(false);
		// The OK click is bound here rather than through dialog.a(ok, ...) so that the early
		// return below can leave the guide open while the documents UI still has to be enabled.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				Button button = alertDialog.a(d_2.BUTTON_POSITIVE);
				button.setOnClickListener(new SafeClickListener() {
					@Override public void onSafeClick(View v) {
						Activity activity = DocumentTreeGuideDialog.this.p();
						if (activity != null) {
							if (!isDocumentsUiEnabled(activity)) {
								launchDocumentsUi();
								return;
							}
							// The cast assumes p() implements ActivityCallback; any other host
							// throws ClassCastException.
							ActivityCallback callback = (ActivityCallback)(DocumentTreeGuideDialog.this.p());
							callback.requestDocumentTree(ConnectionRequest.create(location, locationKey));
						}
						DocumentTreeGuideDialog.this.c();
					}
				});
			}
		});

		return alertDialog;
	}

	@Override
	public void C() {
		super.C();
		// The dialog or its window may not exist yet, and then there is nothing to update.
		if (d() == null || d().getWindow() == null)
			return;
		View view = d().getWindow().findViewById(R.id.hint_steps_0);
		// Hides step 0 once the documents UI package reports enabled.
		if (view.getVisibility() == View.VISIBLE && isDocumentsUiEnabled(p())) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Any failure to look the package up, including it not being installed, counts as enabled. A
	 * missing package therefore never shows step 0 or triggers the launch.
	 */
	boolean isDocumentsUiEnabled(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.android.documentsui", 0);
			return ai.enabled;

		} catch (Exception e) {
			return true;
		}
	}

	void launchDocumentsUi() {
		Intent intent = IntentFactory.createLaunchIntent("com.android.documentsui");
		try {
			a(intent);
		} catch (ActivityNotFoundException e) {
			// Used when no activity handles the launch intent.
			Snackbar.a(p().findViewById(android.R.id.content), R.string.no_application, 0).c();
		}

	}
}
