/*
 * Shares files and texts through SaveToActivity, which always finishes at once. It either starts
 * MainActivity as a folder picker or, for a file in the app's own files folder, starts nothing and
 * shows a toast. The picker's select button saves into the folder it shows. read waits for the
 * saved file and for CommandService to have no tasks before reading.
 */
package com.manager.smart.activity;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.velvatra.infinite.free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveToActivityTest {

    /** Shares through SaveToActivity; the save-to screen it starts, if any. */
    private static MainActivity share(Intent share) {
        SaveToActivity saveTo = Robolectric.buildActivity(SaveToActivity.class, share).setup().get();
        assertTrue(saveTo.isFinishing());
        Intent next = shadowOf(saveTo).getNextStartedActivity();
        // Binding before MainActivity is built lets it reach the service, and makes tasksDone look
        // at that same service.
        bindCommandService();
        return next == null ? null : Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String read(String path) throws Exception {
        File file = new File(storage(), path);
        // Waiting for tasksDone as well means a file that exists while its task is still running
        // is not read too early.
        idleUntil(() -> file.exists() && tasksDone());
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sharedFileIsSavedInThePickedFolder() throws Exception {
        File shared = write("Download/photo.jpg", "jpeg");
        new File(storage(), "Inbox").mkdirs();
        MainActivity main = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Inbox"));
        list.performItemClick(null, names(list).indexOf("Inbox"), 0);
        // Inbox is empty, so an empty list means the picker now shows it.
        idleUntil(() -> names(list).isEmpty());
        main.findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("jpeg", read("Inbox/photo.jpg"));
    }

    @Test
    public void textsAreNamedFromTheSubjectAndPrivateFilesRefused() throws Exception {
        // With no folder picked, the text is saved in the folder the picker starts in, the storage
        // root, and is named from the subject.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "notes"))
                .findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("hello", read("notes.txt"));
        ArrayList<CharSequence> texts = new ArrayList<>(List.of("1", "2"));
        // Several texts with no subject get numbered names in order, starting at 01.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, texts))
                .findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("1", read("shared_text01.txt"));
        assertEquals("2", read("shared_text02.txt"));

        // getFilesDir is the app's private folder; share returns null because nothing was started
        // after the refusal.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        Files.write(own.toPath(), "secret".getBytes());
        assertNull(share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))));
        assertEquals("Could not load the file", ShadowToast.getTextOfLatestToast());
    }
}
