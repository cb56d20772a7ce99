/*
 * Adapts DialogInterface.OnClickListener to one abstract hook: onClick forwards the dialog and the
 * which argument unchanged to onDialogClick, which subclasses implement.
 */
package com.manager.smart.dialog;

import android.content.DialogInterface;

/**
 * Click listener for dialog buttons and list rows: onClick hands the click to onDialogClick, the one
 * hook subclasses override.
 */
public abstract class DialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onDialogClick(dialog, which);
    }

    /** The dialog that was clicked and the button (DialogInterface.BUTTON_*) or row position. */
    public abstract void onDialogClick(DialogInterface dialog, int which);
}
