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
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		String[] cats = getResources().getStringArray(com.velvatra.infinite.free.R.array.open_as_types);

		ListAdapter adapter = new ArrayAdapter<CharSequence>(dialog.getContext(), R.layout.select_dialog_item_material, cats);
		DialogClickListener clickListener = new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int item) {
				// The cast assumes getTargetFragment() is a CloudBrowseFragment.
				CloudBrowseFragment browse = (CloudBrowseFragment)(OpenAsDialog.this.getTargetFragment());
				// Positions 0–4 map to text, image, audio, video and other; any other position
				// does nothing. The entries of cats must follow this order.
				switch (item) {
					case 0:
						browse.openAs(FileCategory.TEXT, showChooser);
						break;
					case 1:
						browse.openAs(FileCategory.IMAGE, showChooser);
						break;
					case 2:
						browse.openAs(FileCategory.AUDIO, showChooser);
						break;
					case 3:
						browse.openAs(FileCategory.VIDEO, showChooser);
						break;
					case 4:
						browse.openAs(FileCategory.OTHER, showChooser);
						break;
				}
			}
		};
		dialog.setAdapter(adapter, clickListener);
		dialog.setTitle(R.string.menu_open_as);
		dialog.setCancelable(true);

		Dialog d = dialog.create();
		d.setCanceledOnTouchOutside(true);

		return d;
	}

}
