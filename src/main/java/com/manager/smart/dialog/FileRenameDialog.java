/*
 * Asks for a new file or folder name, flags empty names and invalid characters as the user types,
 * and accepts a name only when the NameValidator set by the caller approves it. newInstance stores
 * the location, name and folder flag. onReadArguments unpacks them, and createDialog decides
 * whether the extension is edited as part of the name or shown as a separate label. The OK button
 * and the IME done or enter key both lead to submit, which checks the text again, appends the
 * label, asks the validator and dismisses the dialog on success.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.file.FileEntry;
import com.manager.smart.util.PathUtils;

@SuppressWarnings("unused")
public class FileRenameDialog extends BaseDialogFragment {

	public static FileRenameDialog newInstance(FileType location, FileEntry info) {
		FileRenameDialog dialog = new FileRenameDialog();

		Bundle args = new Bundle();
		args.putSerializable("LOCATION", location);
		args.putString("FILE_NAME", info.getName());
		args.putBoolean("IS_DIRECTORY", info.isDirectory());
		dialog.setArguments(args);
		return dialog;
	}

	public static interface NameValidator {
		boolean validateName(String filename);
	}

	private FileType location;
	private String fileName;
	private boolean isDirectory;
	/**
	 * Set once a name is accepted, so any later submit call returns at once.
	 */
	private boolean confirmed = false;
	/**
	 * When true, the field holds the whole name, extension included, and submit appends nothing.
	 */
	private boolean nameOnly;
	/**
	 * submit passes it the full name with the extension; if it answers false, the file-exists
	 * error is shown.
	 */
	private NameValidator validator;

	private TextInputLayout filenameLayout;
	private EditText filenameInput;
	private TextView extensionView;

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		location = (FileType) getArguments().getSerializable("LOCATION");
		fileName = getArguments().getString("FILE_NAME");
		isDirectory = getArguments().getBoolean("IS_DIRECTORY");
	}

	@Override
	public Dialog createDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_rename_file);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.dialog_filename_input, null, false);
		filenameLayout = (TextInputLayout) contentView.findViewById(R.id.filename_layout);
		filenameInput = (EditText) contentView.findViewById(R.id.file_name);
		extensionView = (TextView) contentView.findViewById(R.id.file_extension);

		// The whole name is edited for folders, and for any location without a separate extension
		// other than NEW_FILES.
		if ((!FileType.hasSeparateExtension(location) && location != FileType.NEW_FILES) || isDirectory) {
			nameOnly = true;
			filenameInput.setText(fileName);
			if (fileName.contains(".")) {
				// Selecting up to the last dot lets typing replace the stem and keep the
				// extension. For "report.txt", extPos is 6, so "report" is selected and ".txt"
				// stays.
				int extPos = fileName.lastIndexOf('.');
				if (extPos < filenameInput.getText().length()) {
					filenameInput.setSelection(0, extPos);
				} else {
					filenameInput.selectAll();
				}
			} else {
				filenameInput.selectAll();
			}

		} else {
			nameOnly = false;
			// The field shows the name without its extension. The label shows "." plus
			// PathUtils.getExtension, or nothing when that is empty, and submit joins the two
			// again.
			filenameInput.setText(PathUtils.removeExtension(fileName)); // name without .extension
			extensionView.setVisibility(View.VISIBLE);
			extensionView.setText(PathUtils.getExtension(fileName).isEmpty() ? "" : "." + PathUtils.getExtension(fileName));
			filenameInput.selectAll();
		}

		filenameInput.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			// The same checks that submit runs are shown here as the user types.
			// setErrorEnabled(false) removes the error space once the text passes.
			@Override public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(s.toString())) {
					if (isDirectory) {
						filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
					} else {
						filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
					}
				} else if (PathUtils.hasInvalidCharacters(s.toString())) {
					filenameLayout.setError(getString(R.string.contains_special_characters));
				} else {
					filenameLayout.setError(null);
					filenameLayout.setErrorEnabled(false);
				}
			}
		});

		filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Enter from a hardware key or Done from the IME submits; returning true consumes
				// the event.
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

	public void submit() {

		if (confirmed)
			return;

		// The text is trimmed, so surrounding spaces never reach the validator.
		String text = filenameInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			if (isDirectory) {
				filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
			} else {
				filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
			}
		} else if (PathUtils.hasInvalidCharacters(text)) {
			filenameLayout.setError(getString(R.string.contains_special_characters));
		} else {
			if (!nameOnly) {
				// With a separate label, the stem "photo" and the label ".jpg" become "photo.jpg".
				text += extensionView.getText().toString();
			}

			if (validator != null) {
				if (validator.validateName(text)) {
					// confirmed is set before dismiss() so a second OK or Enter press cannot run
					// the validator again.
					confirmed = true;
					dismiss();
				} else {
					filenameLayout.setError(getString(R.string.msg_file_exists));
				}
			}
		}
	}

	public void setValidator(NameValidator validator) {
		this.validator = validator;
	}
}
