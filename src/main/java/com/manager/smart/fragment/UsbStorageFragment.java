/*
 * Browses USB device storage through the cloud-browse base, without a path bar and titled by its
 * category label. On attach, it registers a local broadcast receiver for storage status changes.
 * If the USB device becomes not available while the fragment is still added, the receiver ends
 * action mode and navigates away. The receiver is unregistered and cleared on detach. A failed
 * connection shows a toast and closes the screen, and onDestroy releases the shared UsbHelper
 * before the base teardown.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.FileType;
import com.manager.smart.UsbHelper;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.file.FileEntry;
import com.manager.smart.helper.LocalBroadcast;
import com.manager.smart.storage.FileOperations;

public class UsbStorageFragment extends CloudBrowseFragment {
    /**
     * Set in onAttach and nulled in onDetach, so each registration is unregistered at most once.
     */
    BroadcastReceiver usbReceiver;

    @Override
    protected String getTitle() {
        return getCategory().getLabel(getContext());
    }

    @Override
    protected boolean hasPathBar() {
        return false;
    }

    @Override
    public FileType getCategory() {
        return FileType.USBSTORAGE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Leaves this screen once the USB device is no longer available.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FileOperations.Availability status = FileOperations.getInstance().getStatus(FileOperations.StorageType.USB_DEVICE);
                // Statuses other than AVAILABLE and NOT_AVAILABLE pass this check but fail the
                // inner one, so they are ignored.
                if (status != FileOperations.Availability.AVAILABLE) {
                    // isAdded prevents navigating from a fragment that was already removed when
                    // the broadcast arrives.
                    if (FileOperations.getInstance().getStatus(FileOperations.StorageType.USB_DEVICE) == FileOperations.Availability.NOT_AVAILABLE && UsbStorageFragment.this.isAdded()) {
                        UsbStorageFragment.this.finishActionMode();
                        ((BaseActivity) UsbStorageFragment.this.getActivity()).navigate(UsbStorageFragment.this.getCategory(), UsbStorageFragment.this.getItemHash(), "usb_storage");
                    }
                }
            }
        };
        // Registers under the local storage-status action; every status change runs the check
        // above.
        LocalBroadcast.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbReceiver);
    }

    @Override
    public void onDestroy() {
        // Releases the USB helper before super.onDestroy, so the release happens while this
        // fragment is still being torn down.
        UsbHelper.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected void onItemSelected(FileEntry entry) {
        super.onItemSelected(entry);
        // Runs after the base selection handling, which may show these items; bookmark, compress
        // and extract are hidden again for USB entries.
        getToolbar().getMenu().findItem(com.velvatra.infinite.free.R.id.menu_bookmark).setVisible(false);
        getToolbar().getMenu().findItem(com.velvatra.infinite.free.R.id.menu_compress).setVisible(false);
        getToolbar().getMenu().findItem(com.velvatra.infinite.free.R.id.menu_extract).setVisible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onConnectResult(boolean connected, Object error) {
        // Ignores results that arrive after the fragment is detached, when there is no activity
        // for a toast or navigation.
        if (isAdded()) {
            if (connected) {
                onConnected();
                return;
            }
            // A String error is shown verbatim; any other error, including null, gets the generic
            // message with the category label.
            if (error instanceof String) {
                Toast.makeText(getActivity(), (String) error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(com.velvatra.infinite.free.R.string.msg_connection_failed, getCategory().getLabel(getActivity())), Toast.LENGTH_LONG).show();
            }
            // After the failure message, the screen is closed with the on_connect_result action.
            finishWithAction("on_connect_result");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check keeps a detach without a prior attach from unregistering null.
        if (usbReceiver != null) {
            LocalBroadcast.getInstance().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }
}
