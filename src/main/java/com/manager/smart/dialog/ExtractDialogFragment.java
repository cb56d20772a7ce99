/*
 * Offers a three-entry list of extract destinations for an archive and passes the choice to the
 * target fragment. onReadArguments reads the path, the extract-all flag and the selected count,
 * and builds the title from them. createDialog fills the list from a string array, rewriting its
 * second entry from the archive name. A click maps the list position to an ExtractDestination.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.velvatra.infinite.free.R;
import com.manager.smart.util.PathUtils;
import com.manager.smart.fragment.CloudBrowseFragment;

import java.io.File;

public class ExtractDialogFragment extends BaseDialogFragment {

  private String filePath;
  private boolean extractAll;
  private int selectedItemCount;
  private String summaryText;

  @Override public void onReadArguments() {
    super.onReadArguments();

    // The count is read under the key "selectedItemSize". A missing flag means extract all, and a
    // missing count means zero.
    filePath = PathUtils.normalizePath(getArguments().getString("filePath"));
    extractAll = getArguments().getBoolean("extractAll", true);
    selectedItemCount = getArguments().getInt("selectedItemSize", 0);

    // When extracting everything the title is the archive path; otherwise it is a plural count
    // such as the phrase for 3 items.
    if (extractAll) {
      summaryText = filePath;
    } else {
      summaryText = getResources().getQuantityString(R.plurals.num_items_plurals,
          selectedItemCount, selectedItemCount);
    }
  }

  @Override
  public Dialog createDialog() {

    final String[] items = getResources().getStringArray(com.velvatra.infinite.free.R.array.extract_destinations);
    // The second entry names a folder built from the archive name without its extension plus
    // File.separator. This needs the array to hold at least two entries.
    items[1] = getString(R.string.extract_to_file_name, PathUtils.getNameWithoutExtension(filePath) + File.separator);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setAdapter(new ArrayAdapter<String>(builder.getContext(),
            R.layout.select_dialog_item_material, items),
        new DialogClickListener() {
          @Override public void onDialogClick(DialogInterface dialogInterface, int position) {
            // Throws ClassCastException if getTargetFragment() returns anything but a
            // CloudBrowseFragment.
            CloudBrowseFragment fragment = (CloudBrowseFragment) getTargetFragment();
            // Positions follow the array order: 0 is HERE, 1 is AUTO and 2 is CHOOSE. Any other
            // position does nothing.
            switch (position) {
              case 0:
                fragment.onExtractDestinationSelected(ExtractDestination.HERE);
                break;
              case 1:
                fragment.onExtractDestinationSelected(ExtractDestination.AUTO);
                break;
              case 2:
                fragment.onExtractDestinationSelected(ExtractDestination.CHOOSE);
                break;
              default:
                break;
            }
          }
        });

    return builder.setTitle(summaryText).create();
  }

  /**
   * Values passed to CloudBrowseFragment.onExtractDestinationSelected.
   */
  public enum ExtractDestination {
    HERE, AUTO, CHOOSE
  }

}
