/*
 * Checks that MainActivity first lists the top of local storage and that tapping a folder lists
 * that folder's contents.
 */
package com.manager.smart.activity;

import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.velvatra.infinite.free.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsLocalStorageAndATapOpensAFolder() throws Exception {
        write("Documents/Work/plan.txt", "plan");
        write("Documents/report.txt", "report");
        write("notes.txt", "notes");

        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.list);
        // The wait's result is dropped; if it timed out, the assertEquals that follows fails and
        // shows the names that were listed.
        idleUntil(() -> names(list).equals(List.of("Documents", "notes.txt")));
        assertEquals(List.of("Documents", "notes.txt"), names(list));

        // Position 0 holds Documents, as the list was just checked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(() -> names(list).equals(List.of("Work", "report.txt")));
        assertEquals(List.of("Work", "report.txt"), names(list));
    }
}
