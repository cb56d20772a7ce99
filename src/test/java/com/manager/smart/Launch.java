/*
 * Starts one activity under Robolectric from system properties, lets the main looper run, then
 * prints the visible view tree and saves a PNG of the window. The launch method first binds
 * CommandService so that bindService calls reach it. It then seeds the storage with files, builds
 * the intent from the properties and sets the activity up. Binding and seeding come before setup
 * so that they are in place when the activity's lifecycle runs. The print method walks the view
 * tree recursively.
 */
package com.manager.smart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs an activity under Robolectric, the app's host here, the way the launcher starts it.
 * Not a test (surefire's default includes skip it); run it with
 * {@code mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false}.
 * Properties: launch.activity (class name, default MainActivity), launch.action, launch.data,
 * launch.extras ("key=value,key2=value2"; a value "int:5" is an int, "FileType:LOCAL" a FileType),
 * launch.files ("Documents/,notes.txt": folders and files made in the local storage first),
 * launch.png (default target/launch.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "com.manager.smart.activity.MainActivity");
        // If the class is missing, forName throws ClassNotFoundException; if it is not an
        // Activity, asSubclass throws ClassCastException. Either one ends launch.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: hand it the app's CommandService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.manager.smart.service.CommandService.class),
                Robolectric.setupService(com.manager.smart.service.CommandService.class).onBind(null));
        // Seeded paths resolve under the external storage directory that Robolectric provides,
        // which is the same place the app lists.
        File storage = android.os.Environment.getExternalStorageDirectory();
        // An empty property splits to a single empty string, which both branches skip. For
        // example, "Documents/,notes.txt" makes the folder Documents and a file notes.txt.
        for (String path : System.getProperty("launch.files", "").split(",")) {
            if (path.endsWith("/")) {
                new File(storage, path).mkdirs();
            } else if (!path.isEmpty()) {
                // Parent folders come first so that the stream can open; for a top-level name the
                // parent is the storage folder itself.
                new File(storage, path).getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(storage, path))) {
                    // Each file holds its own path as bytes, so no seeded file is empty.
                    out.write(path.getBytes());
                }
            }
        }
        Intent intent = new Intent(app, type);
        if (System.getProperty("launch.action") != null) {
            intent.setAction(System.getProperty("launch.action"));
        }
        if (System.getProperty("launch.data") != null) {
            intent.setData(android.net.Uri.parse(System.getProperty("launch.data")));
        }
        String extras = System.getProperty("launch.extras", "");
        // A pair with no '=' or an empty key fails eq > 0 and is skipped. For example, "n=int:5"
        // puts Integer 5 under n, and "loc=FileType:LOCAL" puts FileType.LOCAL; 4 and 9 are the
        // prefix lengths. A bad number or an unknown constant throws.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                if (value.startsWith("int:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(4)));
                } else if (value.startsWith("FileType:")) {
                    intent.putExtra(key, FileType.valueOf(value.substring(9)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // setup runs create, start, postCreate, resume and visible in order before the activity is
        // returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Twenty rounds of idling and a 50 ms sleep give about one second, in which background
        // threads can post results that the next idle then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The mark shows an activity that called finish during startup.
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        print(root, 0);
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        // Both sizes are at least 1 because createBitmap rejects a width or height of zero, which
        // a window that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /**
     * Prints depth-first with two spaces per level; an INVISIBLE or GONE view is skipped together
     * with its whole subtree.
     */
    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry, such as one made at runtime, makes the lookup throw,
            // and the raw number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // This also matches TextView subclasses such as Button and EditText; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }
}
