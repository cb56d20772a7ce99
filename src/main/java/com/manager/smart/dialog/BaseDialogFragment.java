package com.manager.smart.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * Dialog fragment that does not create its dialog or content view again
 * when it is restored from a saved state.
 *
 *  The lifecycle overrides of this class are final.
 *
 *  Use the following methods to create dialog fragments.
 *    onReadArguments()
 *    onDialogCreated()
 *    createDialog()
 *    createContentView()
 */

public abstract class BaseDialogFragment extends DialogFragment {

    public void onReadArguments() {
        // optional method
    }

    public void onDialogCreated() {
        // optional method
    }

    /**
     * Subclasses override this; it is called only on fresh creation, never on restore.
     */
    public Dialog createDialog() {
        return null;
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            // The saved state is never passed up, and an IllegalStateException from super is
            // ignored.
            super.onCreate(null);
        } catch (IllegalStateException e) {
            // ignored
        }

        // A restored instance is not rebuilt: after setShowsDialog(false) and dismiss() it returns,
        // so onReadArguments never runs.
        if (savedInstanceState != null) {
            // restored from a saved state
            setShowsDialog(false);
            dismiss();
            return;

        }
        onReadArguments();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // This matches the restore path above, so createDialog runs only when there is no saved
        // state.
        if (savedInstanceState != null)
            return null;
        return createDialog();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null)
            return null;
        return createContentView(inflater, container);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onDialogCreated runs once, only on the first creation.
        if (savedInstanceState == null)
            onDialogCreated();
    }
}
