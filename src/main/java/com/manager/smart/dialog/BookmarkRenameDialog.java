package com.manager.smart.dialog;

import android.app.Activity;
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
	 * id and name go into the arguments that onReadArguments reads back.
	 */
	public static BookmarkRenameDialog newInstance(long id, String name) {
		BookmarkRenameDialog dialog = new BookmarkRenameDialog();

		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putString("name", name);
		dialog.g(args);
		return dialog;
	}

	public interface RenameListener {
		void onRenamed();
	}

	private String name;
	private long id;
	private RenameListener renameListener;

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		name = l().getString("name");
		id = l().getLong("id");
		// The listener is taken from p() only if it implements RenameListener; otherwise renames
		// happen without notification.
		if (p() instanceof RenameListener) {
			renameListener = (RenameListener) p();
		}
	}

	@Override
	public Dialog createDialog() {
		android.supports.v7.app.d_2.a_2 dialog = new android.supports.v7.app.d_2.a_2(p());
		LayoutInflater infalter = LayoutInflater.from(p());
		LinearLayout view = (LinearLayout) infalter.inflate(R.layout.dialog_singleline_text_input, null);
		final EditText nameInput = (EditText) view.findViewById(R.id.text);
		nameInput.setText(name);

		final android.supports.v7.app.d_2 dlg = dialog
			.b(view)
			.a(R.string.dialog_title_rename_file)
			.a(android.R.string.ok, new DialogClickListener() {
				@Override
				public void onDialogClick(DialogInterface dialog, int button) {
					Activity activity = BookmarkRenameDialog.this.p();
					// A click that arrives after p() is gone does nothing.
					if (activity == null)
						return ;
					InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
					String newName = nameInput.getText().toString().trim();
					// The name is trimmed first, so a blank or whitespace-only entry leaves the
					// bookmark unchanged.
					if (TextUtils.isEmpty(newName))
						return;
					boolean success = BookmarkManager.rename(BookmarkRenameDialog.this.o(), id, newName);
					// The listener is notified only when BookmarkManager reports success.
					if (renameListener != null && success)
						renameListener.onRenamed();
				}
			})
			.b(android.R.string.cancel, null)
			.b();

		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

			}
		});
		return dlg;
	}

}
