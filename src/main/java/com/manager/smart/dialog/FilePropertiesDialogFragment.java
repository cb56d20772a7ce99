/*
 * Shows properties for one file or a summary for several. setFiles must run before createDialog,
 * because it stores the files and host and sets isSingleFile and title. createDialog inflates the
 * layout, then either loadFileDetails fills the type, date, permission, hidden, path, icon, size
 * and media rows, or loadFolderContents hides those rows and shows the contents row. Folder totals
 * come from FolderSizeCalculator tasks, whose callbacks write the size and counts only while the
 * fragment is still attached. Each load runs between beginUpdate and endUpdate on the host.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.FolderSizeCalculator;
import com.manager.smart.file.MediaFile;
import com.manager.smart.util.SizeFormatter;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.thumbnail.ThumbnailLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilePropertiesDialogFragment extends BaseDialogFragment {

  private String title;
  private List<FileEntry> files;
  private boolean isSingleFile;
  private View dialogView;
  private TextView contentsText;
  private TextView sizeText;
  private FileEntry file;
  private FileManagerHost fileManager;

  public void setFiles(Context context, FileManagerHost fileManager,
      List<FileEntry> files) {
    this.fileManager = fileManager;
    this.files = files;
    // files must be non-null here. An empty list takes the multi-item branch with a count of zero.
    isSingleFile = files.size() == 1;
    if (isSingleFile) {
      file = this.files.get(0);
      title = file.getName();
    } else {
      title = context.getResources()
          .getQuantityString(R.plurals.num_items_plurals, files.size(),
              files.size());
    }
  }

  @Override public void onReadArguments() {
    super.onReadArguments();

  }

  @Override
  public Dialog createDialog() {

    // appContext must be set before either load method runs, because the permission text, the icon
    // size and ThumbnailLoader all read it.
    appContext = getActivity().getApplicationContext();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    dialogView = LayoutInflater.from(getActivity())
        .inflate(R.layout.dialog_file_properties, null);

    sizeText = (TextView) dialogView.findViewById(R.id.file_size);
    contentsText = (TextView) dialogView.findViewById(R.id.file_contents);

    AlertDialog dialog = builder.setView(dialogView)
        .setTitle(title)
        .setPositiveButton(android.R.string.ok, null)
        .setCancelable(true)
        .create();

    dialog.setCanceledOnTouchOutside(true);
    if (isSingleFile) {
      // A placeholder icon is set first, and loadFileDetails replaces it with the file's icon.
      dialog.setIcon(R.drawable.transparent);
      loadFileDetails(dialog);
    } else {
      loadFolderContents(dialog);
    }

    return dialog;
  }

  private Context appContext;

  private int getFileTypeText() {
    return file.isDirectory() ? R.string.filetype_folder : R.string.filetype_file;
  }

  /**
   * Builds the text with a trailing space after each granted permission, and returns an empty
   * string when the file is neither readable nor writable.
   */
  private String getPermissionsText() {
    StringBuilder builder = new StringBuilder();
    if (file.canRead()) {
      builder.append(appContext.getString(R.string.permission_read)).append(" ");
    }
    if (file.canWrite()) {
      builder.append(appContext.getString(R.string.permission_write)).append(" ");
    }
    return builder.toString();
  }

  private int getHiddenText() {
    return file.isHidden() ? R.string.hidden_yes : R.string.hidden_no;
  }

  private String getPathText() {
    return file.getPath();
  }

  private boolean isMediaFile() {
    return FileType.isMediaType(file.getMimeType());
  }

  private void loadFolderContents(AlertDialog dialog) {

    // When setFiles never ran, files stays null and only a toast is shown. The early return
    // happens before beginUpdate, so no unmatched endUpdate follows.
    if (files == null) {
      if (getActivity() != null) {
        Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG)
            .show();
      }
      return;
    }
    if (getContext() == null) {
      return;
    }

    fileManager.beginUpdate();

    // Type, date, permissions, hidden flag and path describe a single file, so the multi-item view
    // hides them and shows the contents row instead.
    View typeView = dialogView.findViewById(R.id.type_container);
    typeView.setVisibility(View.GONE);
    View modifiedView = dialogView.findViewById(R.id.date_container);
    modifiedView.setVisibility(View.GONE);
    View permissionsView = dialogView.findViewById(R.id.permission_container);
    permissionsView.setVisibility(View.GONE);
    View hiddenView = dialogView.findViewById(R.id.hidden_container);
    hiddenView.setVisibility(View.GONE);
    View pathView = dialogView.findViewById(R.id.path_container);
    pathView.setVisibility(View.GONE);
    View contentsView = dialogView.findViewById(R.id.contents_container);
    contentsView.setVisibility(View.VISIBLE);

    new FolderSizeCalculator(fileManager, files, false, new FolderSizeCalculator.FolderSizeListener() {
      // Only the totals are used; per-item statistics are ignored.
      @Override public void onDetailsCalculated(
          int fileCount, int folderCount, long totalTaskSize,
          Map<String, FolderSizeCalculator.FolderStats> stats) {
        // No-op
      }

      @Override
      public void onSizeCalculated(int fileCount, int folderCount,
          long totalTaskSize) {
        // Late results are dropped when getDialog() or getContext() is null or isAdded() is false,
        // so no view is touched after the dialog has gone.
        if (getDialog() == null || getContext() == null) {
          return;
        }
        if (!isAdded()) {
          return;
        }

        // The file and folder counts fill the file_count string, and the total size is formatted
        // by SizeFormatter.
        String contents = getString(R.string.file_count,
            fileCount, folderCount);
        String size = SizeFormatter.formatSize(getContext(), totalTaskSize);
        sizeText.setText(size);
        contentsText.setText(contents);
      }
    }).executeTask();

    fileManager.endUpdate();
  }

  private void loadFileDetails(AlertDialog dialog) {

    if (files == null) {
      if (getActivity() != null) {
        Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG)
            .show();
      }
      return;
    }
    if (getContext() == null) {
      return;
    }

    fileManager.beginUpdate();

    ((TextView) dialogView.findViewById(R.id.file_type)).setText(getFileTypeText());
    ((TextView) dialogView.findViewById(R.id.file_date)).setText(file.getFormattedDate(null, null));
    ((TextView) dialogView.findViewById(R.id.file_permissions)).setText(getPermissionsText());
    ((TextView) dialogView.findViewById(R.id.file_hidden)).setText(getHiddenText());
    ((TextView) dialogView.findViewById(R.id.file_path)).setText(getPathText());

    ((TextView) dialogView.findViewById(R.id.file_path)).setOnLongClickListener(
        new View.OnLongClickListener() {
          // The post unhooks this listener, selects the whole path and fires the long click again,
          // so the view's default long-click handling sees the full selection. The listener is
          // restored afterwards; without unhooking, performLongClick would re-enter this listener
          // and post again endlessly. The cast requires the text to be Spannable.
          @Override public boolean onLongClick(View v) {
            final TextView textView = (TextView) v;

            final View.OnLongClickListener listener = this;
            textView.post(new Runnable() {
              @Override
              public void run() {
                textView.setOnLongClickListener(null);
                Spannable span = (Spannable) textView.getText();
                Selection.selectAll(span);
                textView.performLongClick();
                textView.setOnLongClickListener(listener);
              }
            });

            // Returning true consumes the original long click; only the reposted one reaches the
            // default handling.
            return true;
          }
        });

    int iconSize = CommonUtils.dpToPx(appContext, 32);

    Drawable defaultDrawable = file.getIcon();
    // Bitmap icons are center-cropped and scaled to a 32dp square. A BitmapDrawable with a null
    // bitmap keeps the placeholder, and any other drawable is used unchanged.
    if (defaultDrawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
      if (bitmap != null) {
        Bitmap icon = ThumbnailUtils.extractThumbnail(bitmap, iconSize, iconSize);
        dialog.setIcon(new BitmapDrawable(getContext().getResources(), icon));
      }
    } else {
      dialog.setIcon(file.getIcon());
    }

    new ThumbnailLoader(appContext, fileManager)
        .loadIcon(file, dialog, iconSize);

    // Folders and empty files show only the size text. Other files also show the exact byte count
    // with locale grouping, such as 1234567 shown as "1,234,567" in a US locale.
    if (file.isDirectory()) {
      sizeText.setText(file.getSizeText(true));
    } else if (file.getLength() == 0L) {
      sizeText.setText(file.getSizeText(true));
    } else {
      String realSize = NumberFormat.getInstance().format(file.getLength());
      sizeText.setText(getString(R.string.file_size, file.getSizeText(true), realSize));
    }

    if (!file.isDirectory() && isMediaFile()) {
      // The cast assumes every non-folder entry with a media MIME type is a MediaFile.
      MediaFile mediaFile = (MediaFile) file;
      FileCategory fileCategory = file.getCategory();
      if (fileCategory != null) {
        // Images show a resolution, videos show a resolution and a duration, audio shows a
        // duration, and any other or null category shows neither row.
        if (fileCategory == FileCategory.IMAGE) {
          dialogView.findViewById(R.id.dialog_file_properties_ll_resolution)
              .setVisibility(View.VISIBLE);
          ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_resolution))
              .setText(mediaFile.getImageResolution());
        } else if (fileCategory == FileCategory.VIDEO) {
          dialogView.findViewById(R.id.dialog_file_properties_ll_resolution)
              .setVisibility(View.VISIBLE);
          ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_resolution))
              .setText(mediaFile.getVideoResolution());

          dialogView.findViewById(R.id.dialog_file_properties_ll_duration)
              .setVisibility(View.VISIBLE);
          ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_duration))
              .setText(mediaFile.getDuration());
        } else if (fileCategory == FileCategory.AUDIO) {
          dialogView.findViewById(R.id.dialog_file_properties_ll_duration)
              .setVisibility(View.VISIBLE);
          ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_duration))
              .setText(mediaFile.getDuration());
        }
      }
    }

    if (file.isDirectory()) {
      dialogView.findViewById(R.id.contents_container)
          .setVisibility(View.VISIBLE);
      // The calculator takes a list, so the single folder is wrapped. Its result overwrites the
      // size text set above.
      List<FileEntry> fileEntries = new ArrayList<FileEntry>();
      fileEntries.add(file);
      new FolderSizeCalculator(fileManager, fileEntries,
          false,
          new FolderSizeCalculator.FolderSizeListener() {
            @Override
            public void onDetailsCalculated(int fileCount, int folderCount,
                long totalTaskSize,
                Map<String, FolderSizeCalculator.FolderStats> stats) {
              // no op
            }

            @Override
            public void onSizeCalculated(int fileCount, int folderCount,
                long totalTaskSize) {
              // Late results are dropped under the same guards as in loadFolderContents.
              if (getDialog() == null || getContext() == null) {
                return;
              }

              if (!isAdded()) {
                return;
              }

              String contents = getString(R.string.file_count,
                  fileCount, folderCount);
              String size = SizeFormatter.formatSize(getContext(), totalTaskSize);
              sizeText.setText(size);
              contentsText.setText(contents);
            }
          }).executeTask();
    }

    fileManager.endUpdate();
  }

}
