package com.manager.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.manager.smart.file.FileEntry;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the background listing has been delivered. */
    static List<String> listed(ListView list, List<String> expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && !names.equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            names.clear();
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                names.add(((FileEntry) list.getAdapter().getItem(p)).getName());
            }
        }
        return names;
    }

    @Test
    public void startListsLocalStorageAndATapOpensAFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Documents/Work").mkdirs();
        new File(root, "Documents/report.txt").createNewFile();
        new File(root, "notes.txt").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(List.of("Documents", "notes.txt"), listed(list, List.of("Documents", "notes.txt")));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(List.of("Work", "report.txt"), listed(list, List.of("Work", "report.txt")));
    }
}
