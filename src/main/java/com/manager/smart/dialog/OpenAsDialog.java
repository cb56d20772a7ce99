package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.velvatra.infinite.free.R;
import com.manager.smart.fragment.CloudBrowseFragment;
import com.manager.smart.file.FileCategory;

public class OpenAsDialog extends BaseDialogFragment {

	boolean showChooser;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This is read in onAttach(Activity), so it is set on restore as well; it defaults to false.
		// It is passed unchanged to every openAs call.
		showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);
	}

	@Override
	public Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] types = getResources().getStringArray(com.velvatra.infinite.free.R.array.open_as_types);

		ListAdapter adapter = new ArrayAdapter<CharSequence>(builder.getContext(), R.layout.select_dialog_item_material, types);
		DialogClickListener clickListener = new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int which) {
				// The cast assumes getTargetFragment() is a CloudBrowseFragment.
				CloudBrowseFragment fragment = (CloudBrowseFragment)(OpenAsDialog.this.getTargetFragment());
				// Positions 0–4 map to text, image, audio, video and other; any other position
				// does nothing. The entries of types must follow this order.
				switch (which) {
					case 0:
						fragment.openAs(FileCategory.TEXT, showChooser);
						break;
					case 1:
						fragment.openAs(FileCategory.IMAGE, showChooser);
						break;
					case 2:
						fragment.openAs(FileCategory.AUDIO, showChooser);
						break;
					case 3:
						fragment.openAs(FileCategory.VIDEO, showChooser);
						break;
					case 4:
						fragment.openAs(FileCategory.OTHER, showChooser);
						break;
				}
			}
		};
		builder.setAdapter(adapter, clickListener);
		builder.setTitle(R.string.menu_open_as);
		builder.setCancelable(true);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

}
