/*
 * Static helpers shared by the Robolectric tests. write seeds files under the external storage
 * folder, and bindCommandService and startMain start the app with CommandService reachable through
 * bindService. idleUntil pumps the main looper while background threads work, and names and
 * confirmDelete read and drive the UI. tasksDone reads the service that the last
 * bindCommandService stored, so a bind (startMain does one) must come before it.
 */
package com.manager.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.file.FileEntry;
import com.manager.smart.service.CommandService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the local storage, the started app, and waiting for its background work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Writes a file (and its folders) under the local storage. */
    public static File write(String path, String text) throws IOException {
        File file = new File(storage(), path);
        // The parent is never null here because the file always lies under storage(). The explicit
        // UTF-8 keeps the bytes independent of the default charset.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Robolectric binds no service by itself: hands it the app's CommandService, as Android would. */
    public static void bindCommandService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call makes a new service and replaces the stored one, so tasksDone always asks the
        // service from the latest bind.
        service = Robolectric.setupService(CommandService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandService.class),
                service.onBind(null));
    }

    /**
     * Null until bindCommandService has run; tasksDone needs it set.
     */
    private static CommandService service;

    /** Whether every task has ended, its end (dialog, refresh) handled on the main thread. */
    public static boolean tasksDone() {
        return service.getTasks().isEmpty();
    }

    /** Starts MainActivity as the launcher does, with the command service bound. */
    public static MainActivity startMain() {
        bindCommandService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, letting background tasks go on, until the condition holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 500 rounds with 20 ms sleeps give roughly 10 s. The condition is checked right after
        // each idle, so results posted by background threads have run before it is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Taps OK in the delete confirmation once it has counted what it deletes. */
    public static void confirmDelete(Activity activity) {
        idleUntil(() -> {
            // The dialog is found by its tag. performClick is true only when a click listener ran,
            // so the wait ends once OK handled the tap. The result of idleUntil is dropped, so if
            // no dialog appears the call returns after the timeout.
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("delete_confirm");
            View ok = dialog == null ? null : dialog.getDialog().findViewById(android.R.id.button1);
            return ok != null && ok.getVisibility() == View.VISIBLE && ok.performClick();
        });
    }

    /** The names a file list shows. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A list with no adapter gives an empty result; every item is cast to FileEntry.
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
            names.add(((FileEntry) list.getAdapter().getItem(p)).getName());
        }
        return names;
    }
}
