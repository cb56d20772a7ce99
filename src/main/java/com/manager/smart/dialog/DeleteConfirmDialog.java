/*
 * Asks the user to confirm deleting the files held by a DeleteCommand, which it finds by id in
 * CommandRegistry, while it counts their files, folders and total size in the background.
 * onReadArguments finds the command and host, and createDialog builds the view. onStart hides the
 * buttons and runs the optional preparation followed by the size count. When the count ends, the
 * totals and per-folder stats are written into the command and OK and Cancel appear, and OK
 * reports through ConfirmCallback. The permanent-delete checkbox writes the recycle-bin choice
 * straight into the same command.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.manager.smart.command.CommandRegistry;
import com.manager.smart.command.DeleteCommand;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.FolderSizeCalculator;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.SizeFormatter;
import com.socialnmobile.commons.reporter.ErrorReporter;

import java.util.List;
import java.util.Map;

public class DeleteConfirmDialog extends BaseDialogFragment {
	private List<FileEntry> files;
	private DeleteCommand command;
	private FileManagerHost host;
	private FolderSizeCalculator sizeCalculator;
	private TextView infoText;
	private boolean defaultMoveToRecycleBin;
	private TextView countText;
	private CheckBox permanentCheckBox;
	private Button positiveButton;
	private Button negativeButton;
	private int customTitle;
	private int customMessage;
	private boolean showRecycleCheckbox;
	private ConfirmCallback callback;
	private boolean calculationStarted;

	public DeleteConfirmDialog() { }

	@Override
	public void onReadArguments() {
		super.onReadArguments();
		// Only the command's registry id is passed in the arguments, not the command itself, so an
		// id with no command left in the registry ends in an error report and no dialog.
		long id = getArguments().getLong("command_id");
		command = (DeleteCommand) CommandRegistry.get(id);
		if(command == null) {
			ErrorReporter.getInstance().newReport().message("not existing command id").send();
			// Turning off showsDialog before dismiss stops the fragment from trying to show a
			// dialog it cannot build; createDialog returns null in this case.
			setShowsDialog(false);
			dismiss();
		} else {
			this.files = command.getFiles();
			this.host = LocationManager.getHost((FileType)getArguments().getSerializable("location"), getArguments().getInt("location_key"));
			customTitle = getArguments().getInt("custom_title");
			customMessage = getArguments().getInt("custom_message");
			defaultMoveToRecycleBin = getArguments().getBoolean("default_move_to_recycle_bin", false);
			showRecycleCheckbox = getArguments().getBoolean("show_recycle_checkbox", false);
		}
	}

	@Override
	public Dialog createDialog() {
		if(command == null) {
			return null;
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(com.velvatra.infinite.free.R.layout.dialog_delete, null, false);
		infoText = (TextView) view.findViewById(com.velvatra.infinite.free.R.id.delete_tv_info);
		countText = (TextView) view.findViewById(com.velvatra.infinite.free.R.id.delete_tv_count);
		permanentCheckBox = (CheckBox) view.findViewById(com.velvatra.infinite.free.R.id.delete_cb_permanently);
		if(showRecycleCheckbox) {
			permanentCheckBox.setVisibility(View.VISIBLE);
		}

		// A checked box means delete permanently, so it starts as the opposite of the recycle-bin
		// default.
		permanentCheckBox.setChecked(!defaultMoveToRecycleBin);
		permanentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				// The listener gets the checkbox state, and recycling is its inverse: checking the
				// box sets moveToRecycleBin to false and switches the message and title to the
				// permanent-delete wording.
				command.setMoveToRecycleBin(!on);
				infoText.setText(getDeleteMessage(!on));
				getDialog().setTitle(getDeleteTitle(!on));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(customTitle != 0) {
			builder.setTitle(customTitle);
		} else {
			builder.setTitle(getDeleteTitle(defaultMoveToRecycleBin));
		}
		// Placeholder text until the count finishes and onCalculated replaces it with the real
		// confirmation message.
		infoText.setText(com.velvatra.infinite.free.R.string.dialog_msg_prepare_delete);

		builder.setCancelable(true);
		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogClickListener() {
			@Override
			public void onDialogClick(DialogInterface dialog, int which) {
				if(callback != null) {
					// Only OK reports; Cancel, back and a touch outside close the dialog without
					// calling the callback.
					callback.onConfirmed(true);
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(command != null) {
			AlertDialog dialog = (AlertDialog) getDialog();
			// The buttons can only be looked up once the dialog exists, so they are fetched here.
			// The null checks hide them only on the first start, so a restart does not hide
			// buttons that a finished count already showed.
			if(positiveButton == null) {
				positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setVisibility(View.GONE);
			}
			if(negativeButton == null) {
				negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				negativeButton.setVisibility(View.GONE);
			}
			// Preparation and the size count are started once for this fragment, and the count
			// again when onStop cancelled it before it ended.
			if(!calculationStarted) {

				if(command.needsPreparation()) {
					// Preparation runs off the main thread and starts the count in onPostExecute,
					// so the count begins only after prepare has returned.
					new DeleteCommandTask().executeSerial();
				} else {
					startCalculation();
				}
				calculationStarted = true;
			} else if (sizeCalculator != null && sizeCalculator.isCancelled() && positiveButton.getVisibility() == View.GONE) {
				startCalculation();
			}
		}
	}

	class DeleteCommandTask extends BaseAsyncTask<Void, Void, Void> {
		DeleteCommandTask() {
			super(Priority.NORMAL);
		}

		@Override
		protected Void doInBackground(Void... params) {
			command.prepare();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			startCalculation();
		}
	}

	@Override
	public void onStop() {
		// Stops the count while the dialog is not visible; onStart starts an unfinished one again.
		if(sizeCalculator != null) {
			sizeCalculator.cancel();
		}
		super.onStop();
	}

	private void startCalculation() {
		sizeCalculator = new FolderSizeCalculator(host, command.getFiles(),
				command.needsPreparation(),
				new FolderSizeCalculator.FolderSizeListener() {
					@Override
					public void onProgress(int numFiles, int numFolders, long size) {
						// check activity is alive or not
						if (isAdded() && getActivity() != null) {
							countText.setText(getString(com.velvatra.infinite.free.R.string.delete_file_count,
									numFiles, numFolders, SizeFormatter.format(getActivity(), size)));
						}
					}

					@Override
					public void onCalculated(int numFiles, int numFolders, long size, Map<String, FolderSizeCalculator.FolderStats> stats) {
						// check activity is alive or not
						if (isAdded() && getActivity() != null) {
							// The totals and per-folder stats are handed to the command before the
							// buttons appear, so they are in place whenever OK is pressed.
							command.setFolderCount(numFolders);
							command.setTotalSize(size);
							command.setFolderStats(stats);

							if (customMessage != 0) {
								infoText.setText(customMessage);
							} else {
								infoText.setText(getDeleteMessage(command.isMoveToRecycleBin()));
							}
							positiveButton.setVisibility(View.VISIBLE);
							negativeButton.setVisibility(View.VISIBLE);
							positiveButton.requestFocus();
						}
					}
				});
		sizeCalculator.executeSerial();
	}

	private String getDeleteMessage(boolean recycle) {
		// A single file is named in the message. Any other count, zero included, uses a plural
		// resource where the count both picks the form and fills the text, e.g. 3 files give
		// getQuantityString(id, 3, 3).
		if(files.size() == 1) {
			return getActivity().getResources().getString(recycle ?
							com.velvatra.infinite.free.R.string.confirm_recyclebin_single_item :
							com.velvatra.infinite.free.R.string.confirm_delete_item,
					files.get(0).getName());
		}
		return getActivity().getResources().getQuantityString(
				recycle ?
						com.velvatra.infinite.free.R.plurals.confirm_recyclebin_items_plurals :
						com.velvatra.infinite.free.R.plurals.confirm_delete_items_plurals,
				files.size(), files.size());
	}

	/**
	 * Picks the title by mode; the checkbox listener also calls this, so toggling the box sets
	 * this title even when a custom title was given.
	 */
	private int getDeleteTitle(boolean recycle) {
		return recycle ? com.velvatra.infinite.free.R.string.menu_move_to_recycle_bin : com.velvatra.infinite.free.R.string.dialog_title_delete;
	}

	public void setCallback(ConfirmCallback callback) {
		this.callback = callback;
	}

	public interface ConfirmCallback {
		public void onConfirmed(boolean confirmed);
	}


}
