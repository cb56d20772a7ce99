/*
 * Robolectric tests for attaching a USB device. UsbAttachActivity receives
 * ACTION_USB_DEVICE_ATTACHED, always finishes itself, and may start MainActivity, which then
 * browses the device's files or falls back to local files. In these tests the folder usb under the
 * app's external files directory holds the device's files. ShadowSystemClock sets how long the
 * system has been up, because attaches in the first minutes are ignored.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.bindCommandService;
import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.UsbAttachActivity;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbStorageFragmentTest {
    private final File usb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "usb");

    /** The system's attach; returns the MainActivity it starts, if any. */
    private static MainActivity attach() {
        // setup() drives the activity through create, start and resume, and by then it must
        // already have called finish.
        UsbAttachActivity attach = Robolectric.buildActivity(UsbAttachActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        assertTrue(attach.isFinishing());
        Intent started = shadowOf(attach).getNextStartedActivity();
        bindCommandService();
        return started == null ? null : Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    private static FileType shown(MainActivity main) {
        return ((CloudBrowseFragment) main.getCurrentFragment()).getCategory();
    }

    @Test
    public void attachAfterBootOpensTheDevicesFilesAndItsRemovalLeaves() throws Exception {
        usb.mkdirs();
        new File(usb, "a.zip").createNewFile();
        // Three minutes is the same bound as the 170 plus 10 seconds of the second test, so this
        // attach is past the ignored period.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        MainActivity main = attach();
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("a.zip"))));
        // The folder is gone before the detach broadcast, so when the app reacts the device is
        // missing and the shown category must return to LOCAL.
        new File(usb, "a.zip").delete();
        usb.delete();
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(idleUntil(() -> shown(main) == FileType.LOCAL));
    }

    @Test
    public void attachInTheFirstMinutesIsIgnoredAndAMissingDeviceFailsToConnect() {
        // At 170 seconds no MainActivity is started, and 10 seconds later one is, so the cut-off
        // lies in that span.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
        assertNull(attach());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        MainActivity main = attach();
        assertTrue(idleUntil(() -> shown(main) == FileType.LOCAL));
        // No usb folder exists in this test, so the connection fails and the toast names the
        // folder's path.
        assertEquals("Not connected: " + usb.getPath(), ShadowToast.getTextOfLatestToast());
    }
}
