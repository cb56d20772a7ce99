package com.manager.smart.activity;

import static com.manager.smart.TestSupport.bindCommandService;
import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.storage;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.velvatra.infinite.free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveToActivityTest {

    /** Shares through SaveToActivity; the save-to screen it starts, or null. */
    private static Intent share(Intent share) {
        SaveToActivity saveTo = Robolectric.buildActivity(SaveToActivity.class, share).setup().get();
        assertTrue(saveTo.isFinishing());
        return shadowOf(saveTo).getNextStartedActivity();
    }

    private static String read(String path) throws Exception {
        File file = new File(storage(), path);
        idleUntil(file::exists);
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sharedFileIsSavedInThePickedFolder() throws Exception {
        File shared = write("Download/photo.jpg", "jpeg");
        new File(storage(), "Inbox").mkdirs();
        Intent next = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        bindCommandService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Inbox"));
        list.performItemClick(null, names(list).indexOf("Inbox"), 0);
        idleUntil(() -> names(list).isEmpty());
        main.findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("jpeg", read("Inbox/photo.jpg"));
    }

    @Test
    public void textsAreNamedFromTheSubjectAndUnloadableSharesRefused() throws Exception {
        Intent next = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello")
                .putExtra(Intent.EXTRA_SUBJECT, "notes"));
        bindCommandService();
        Robolectric.buildActivity(MainActivity.class, next).setup().get()
                .findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("hello", read("notes.txt"));

        ArrayList<CharSequence> texts = new ArrayList<>(List.of("one", "two"));
        next = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, texts));
        Robolectric.buildActivity(MainActivity.class, next).setup().get()
                .findViewById(R.id.bottom_menu_select).performClick();
        assertEquals("one", read("shared_text01.txt"));
        assertEquals("two", read("shared_text02.txt"));

        // A file inside the app's own data folder, and a share with nothing in it.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.txt");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "secret".getBytes());
        assertNull(share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))));
        assertEquals("Could not load the file", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(share(new Intent(Intent.ACTION_SEND_MULTIPLE)));
        assertEquals("Could not load the file", ShadowToast.getTextOfLatestToast());
    }
}
