/*
 * Asks for a new file or folder name and checks it on every edit and again on submit, showing
 * problems as an error on the input layout instead of closing. The isDirectory argument picks both
 * the title and the empty-name error text. On OK or the keyboard Enter or Done action, submit
 * passes the trimmed name to NameCallback. The callback's boolean answer decides whether the
 * dialog closes or shows the file-exists error. The submitted flag blocks further submissions once
 * a name has been accepted.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.PathUtils;

public class FileNameInputDialog extends BaseDialogFragment {
	private boolean isDirectory;
	private String emptyError;
	/**
	 * Becomes true only when the callback accepts a name; a rejected name leaves it false so the
	 * user can edit and try again.
	 */
	boolean submitted = false;

	EditText fileNameInput;
	private NameCallback callback;
	private TextInputLayout inputLayout;

	public FileNameInputDialog() {
	}

	public void setCallback(NameCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		isDirectory = getArguments().getBoolean("isDirectory");
		if (isDirectory) {
			emptyError = getString(com.velvatra.infinite.free.R.string.folder_name_cannot_be_empty);
		} else {
			emptyError = getString(com.velvatra.infinite.free.R.string.file_name_cannot_be_empty);
		}
	}

	@Override
	public Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(isDirectory ?
						com.velvatra.infinite.free.R.string.dialog_title_new_folder :
						com.velvatra.infinite.free.R.string.dialog_title_new_file);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(com.velvatra.infinite.free.R.layout.dialog_filename_input, null, false);
		inputLayout = (TextInputLayout) view.findViewById(com.velvatra.infinite.free.R.id.filename_layout);
		fileNameInput = (EditText) view.findViewById(com.velvatra.infinite.free.R.id.file_name);
		fileNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This live check runs on the raw, untrimmed text, so a name of only spaces shows
				// no error here but is caught as empty by submit.
				if (TextUtils.isEmpty(s.toString())) {
					inputLayout.setError(emptyError);
				} else if (PathUtils.containsSpecialCharacters(s.toString())) {
					inputLayout.setError(getString(com.velvatra.infinite.free.R.string.contains_special_characters));
				}else {
					inputLayout.setError(null);
					// Also turns off the error display once the text is valid, not just the
					// message.
					inputLayout.setErrorEnabled(false);
				}
			}
		});
		fileNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null &&
						(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
						actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					handled = true;
				}
				return handled;
			}
		});

		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel, null);
		// The real listener is attached to the button in onShow, which bypasses AlertDialog's
		// automatic dismiss on click, so an invalid name keeps the dialog open.
		builder.setPositiveButton(android.R.string.ok, null);
		final AlertDialog dialog = builder.create();
		// Unlike Cancel or back, a touch outside the window does not close this dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shownDialog) {
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						submit();
						// dismissed in submit() once the callback accepts the name
					}
				});
			}
		});
		return dialog;
	}

	private void submit() {
		if(!submitted) {
			String name = fileNameInput.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				inputLayout.setError(emptyError);
			} else if (PathUtils.containsSpecialCharacters(name)) {
				inputLayout.setError(getString(com.velvatra.infinite.free.R.string.contains_special_characters));
			} else {
				if (callback != null) {
					// A false answer is shown as the file-exists error, and submitted stays false
					// so another name can be tried.
					submitted = callback.onNameSubmitted(name);
					if (!submitted) {
						inputLayout.setError(getString(com.velvatra.infinite.free.R.string.msg_file_exists));
					} else {
						dismiss();
					}
				}
			}
		}
	}

	public interface NameCallback {
		public boolean onNameSubmitted(String name);
	}

}
