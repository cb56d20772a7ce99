/*
 * Receives content shared from other apps and hands it to the save-to flow. onCreate accepts only
 * single or multiple send intents. buildShareItems turns the intent into ShareItems: addUri opens
 * each file or content stream, and text extras become named text items. If anything was collected,
 * the items are stored on the SelectionManager instance before IntentFactory.startSaveTo runs;
 * otherwise an error toast is shown. The activity has no UI of its own and finishes in every case.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.share.ShareModel.ShareItem;
import com.manager.smart.common.FileInfo;
import com.manager.smart.common.IntentFactory;
import com.manager.smart.util.PathUtils;
import com.manager.smart.util.SizeFormatter;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

public class SaveToActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String action = intent.getAction();

        // Any other action skips straight to finish without collecting anything.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<ShareItem> items = buildShareItems(intent);
            // An empty list means every URI was skipped or failed and no text was present, so only
            // the load-error toast is shown.
            if (items.size() > 0) {
                SelectionManager sm = SelectionManager.getInstance();
                sm.setSharedItems(intent, items);

                IntentFactory.startSaveTo(this);
            } else {
                Toast.makeText(this, R.string.error_file_load, Toast.LENGTH_LONG).show();
            }
        }

        // This runs on every path, including after startSaveTo, so this activity never stays on
        // the back stack.
        finish();
    }

    /**
     * Gives the base name for shared text files, falling back to "shared_text" when the sender
     * supplied no subject.
     */
    private String getSubject(Intent intent) {
        CharSequence subjectCS = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        String subject;
        if (subjectCS == null) {
            subject = "shared_text";
        } else {
            subject = subjectCS.toString();
        }
        return subject;
    }

    /**
     * Appends at most one ShareItem for the URI. Schemes other than file and content are ignored
     * without a report. A FileNotFoundException only prints its trace, while other runtime
     * failures are also reported; in both cases the item is skipped.
     */
    private void addUri(List<ShareItem> items, Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme) || "content".equals(scheme)) {
            try {
                ContentResolver resolver = getApplicationContext().getContentResolver();

                String mimeType;
                String fileName;
                long fileSize;

                mimeType = resolver.getType(uri);
                // For file URIs the name and size come from the path and java.io.File, and for
                // content URIs from SizeFormatter.queryFileInfo.
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    // Files that resolve inside this app's private data directory are dropped, so
                    // a share cannot copy the app's own data out.
                    if (isInAppDataDir(file)) {
                        return;
                    }
                    fileName = PathUtils.getFileName(uri.getPath());
                    fileSize = file.length();
                } else {
                    FileInfo fi = SizeFormatter.queryFileInfo(this, uri);
                    fileName = fi.name;
                    fileSize = fi.size;
                }

                // The descriptor is opened before the item is built, and the ShareItem keeps it
                // open for the later save.
                AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
                if (fd != null) {
                    items.add(new ShareItem(uri, fd, mimeType, fileName, fileSize));
                } else {
                    Reporter.getInstance().newReport().warn("SaveTo no file uri !!")
                            .withData("uri :" + uri).send();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                Reporter.getInstance().newReport().error("!! AddUri in SaveToActivity !!")
                        .withException(ex).
                        withData("uri : " + uri.toString()).send();
            }
        }
    }


    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. If
     * the paths cannot be resolved, the method returns true and the file is skipped.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops a sibling from matching as a prefix. For example, with
            // dataDir "/data/user/0/app", the path "/data/user/0/app2/x" does not match but
            // "/data/user/0/app/files/x" does.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private List<ShareItem> buildShareItems(Intent intent) {
        List<ShareItem> items = new ArrayList<ShareItem>();

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A stream extra takes precedence, and any text extra in the same intent is ignored.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri != null) {
                    addUri(items, uri);
                }
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

                if (text != null) {
                    String subject = getSubject(intent);
                    // A single text item is named without a number, for example "notes.txt".
                    String name = subject + ".txt";

                    items.add(new ShareItem(text.toString(), name));
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uris != null) {
                    // Null entries are skipped, so one bad URI does not stop the rest.
                    for (Uri uri : uris) {
                        if (uri != null) {
                            addUri(items, uri);
                        }
                    }
                }
            } else {
                ArrayList<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);

                String subject = getSubject(intent);

                if (texts != null) {
                    int index = 1;
                    for (CharSequence text : texts) {
                        if (text != null) {
                            // The index advances only for non-null texts, so numbering has no
                            // gaps. With subject "notes" and texts [a, null, b], the names are
                            // notes01.txt and notes02.txt. From index 100 onward, "%02d" gives
                            // three digits.
                            String name = subject + String.format(Locale.US, "%02d", index) + ".txt";
                            items.add(new ShareItem(text.toString(), name));
                            index++;
                        }
                    }
                }
            }
        } else {
            // onCreate only calls this for the two send actions, so this branch is not reached
            // from there.
            Assert.fail("INVALID ARGUMENT");
        }
        return items;
    }
}
