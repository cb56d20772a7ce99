/*
 * Robolectric test that runs copy and move FileTasks on local storage and checks how each name
 * clash is reported and what each answer does to the files. The helper run installs a
 * CommandService whose resolve answers clashes in order from a list and records each clash's code.
 * It then runs the task on the current thread, so all clashes are settled before run returns.
 */
package com.manager.smart.task;

import static com.manager.smart.TestSupport.storage;
import static com.manager.smart.TestSupport.write;
import static com.manager.smart.task.FileTask.*;
import static org.junit.Assert.*;

import com.manager.smart.FileType;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.service.CommandService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTaskTest {

    /** Runs the task as CommandService does, each clash getting the next answer; returns the clash codes. */
    private static List<Integer> run(FileTask task, int... answers) {
        List<Integer> asked = new ArrayList<>();
        task.setTaskManager(new CommandService() {
            @Override
            public void resolve(FileTask t, Conflict conflict) {
                // answers[asked.size()] is read before the code is recorded, so the i-th clash
                // gets the i-th answer; one clash more than there are answers throws
                // ArrayIndexOutOfBoundsException.
                conflict.answer(answers[asked.size()], false);
                asked.add(conflict.code);
            }
        });
        task.run(RuntimeEnvironment.getApplication());
        return asked;
    }

    @Test
    public void clashesAreOverwrittenSkippedOrRefused() throws Exception {
        LocationManager.init(RuntimeEnvironment.getApplication());
        FileManagerHost local = LocationManager.getHost(FileType.LOCAL, 0);
        File a = write("A/a.txt", "new");
        File b = write("A/b.txt", "new");
        write("B/a.txt", "old");
        write("B/b.txt", "old");
        String dst = new File(storage(), "B").getPath();
        List<FileEntry> both = List.of(FileEntry.fromFile(a), FileEntry.fromFile(b));

        // The last argument true makes this a move: a.txt is overwritten into B and leaves A,
        // while the skipped b.txt stays unchanged in both folders.
        assertEquals(List.of(CONFLICT_EXISTS, CONFLICT_EXISTS),
                run(copy(local, both, local, dst, true), ANSWER_OVERWRITE, ANSWER_SKIP));
        assertEquals("new", Files.readString(new File(dst, "a.txt").toPath()));
        assertEquals("old", Files.readString(new File(dst, "b.txt").toPath()));
        assertFalse(a.exists());

        String folder = b.getParent();
        // Copying folder A into itself raises CONFLICT_SUBFOLDER, and copying b.txt into its own
        // folder raises CONFLICT_SAME_FILE. Both are skipped, so A still holds only b.txt and no
        // extra copy was made.
        assertEquals(List.of(CONFLICT_SUBFOLDER),
                run(copy(local, List.of(FileEntry.fromFile(b.getParentFile())), local, folder, false), ANSWER_SKIP));
        assertEquals(List.of(CONFLICT_SAME_FILE), run(copy(local, both.subList(1, 2), local, folder, false), ANSWER_SKIP));
        assertArrayEquals(new String[]{"b.txt"}, new File(folder).list());
    }
}
