/*
 * Shows a one-line text prompt filled with a bookmark's current name and, on OK, renames that
 * bookmark through BookmarkManager. newInstance packs the id and name into the arguments. On a
 * fresh creation BaseDialogFragment calls onReadArguments, which unpacks them and picks up the
 * host listener, and then createDialog, which builds the AlertDialog from those fields. On a
 * restored instance neither of them runs, because the base class dismisses it.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvatra.infinite.free.R;
import com.manager.smart.bookmark.BookmarkManager;

public class BookmarkRenameDialog extends BaseDialogFragment {

	/**
	 * The keys "id" and "name" must match the ones read back in onReadArguments.
	 */
	public static BookmarkRenameDialog newInstance(long id, String name) {
		BookmarkRenameDialog dialog = new BookmarkRenameDialog();

		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putString("name", name);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The host activity implements this to learn that a rename succeeded.
	 */
	public interface RenameListener {
		void onRenamed();
	}

	private String name;
	private long id;
	private RenameListener renameListener;

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		name = getArguments().getString("name");
		id = getArguments().getLong("id");
		// The listener is taken from getActivity() only if it implements RenameListener; otherwise
		// renames happen without notification.
		if (getActivity() instanceof RenameListener) {
			renameListener = (RenameListener) getActivity();
		}
	}

	@Override
	public Dialog createDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The layout is inflated with no parent because setView below attaches it to the
		// AlertDialog.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_singleline_text_input, null);
		final EditText nameInput = (EditText) view.findViewById(R.id.text);
		nameInput.setText(name);

		final AlertDialog alertDialog = dialog
			.setView(view)
			.setTitle(R.string.dialog_title_rename_file)
			.setPositiveButton(android.R.string.ok, new DialogClickListener() {
				@Override
				public void onDialogClick(DialogInterface dialog, int button) {
					Activity activity = BookmarkRenameDialog.this.getActivity();
					// A click that arrives after getActivity() is gone does nothing.
					if (activity == null)
						return ;
					InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden first so it does not stay up after the builder's OK
					// button closes the dialog.
					im.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
					// The text is trimmed, so whitespace-only input counts as empty and the dialog
					// closes without renaming anything.
					String newName = nameInput.getText().toString().trim();
					if (TextUtils.isEmpty(newName))
						return;
					boolean success = BookmarkManager.rename(BookmarkRenameDialog.this.getContext(), id, newName);
					// The listener hears about the rename only when BookmarkManager.rename returns
					// true. A failed rename is silent.
					if (renameListener != null && success)
						renameListener.onRenamed();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();

		// The keyboard opens together with the dialog so the prefilled name can be edited at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

			}
		});
		return alertDialog;
	}

}
