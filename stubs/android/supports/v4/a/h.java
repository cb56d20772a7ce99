/*
 * Stand-in for the support library's DialogFragment (android.support.v4.app.DialogFragment),
 * called under its obfuscated name android.supports.v4.a.h. Extends the Fragment stand-in i, whose
 * base is android.app.DialogFragment, so it shows its dialog like the framework class does.
 */
package android.supports.v4.a;

import android.app.Dialog;
import android.os.Bundle;

public class h extends i {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** show(FragmentManager, String) with the FragmentManager stand-in. */
    public void show(n manager, String tag) {
        a(manager, tag);
    }

    /** onCreateDialog. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** show(FragmentManager, String). */
    public void a(n manager, String tag) {
        super.show(manager.getManager(), tag);
    }

    /** dismiss. */
    public void b() {
        super.dismiss();
    }

    /** dismissAllowingStateLoss. */
    public void c() {
        super.dismissAllowingStateLoss();
    }

    /** setCancelable. */
    public void b(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    /** setShowsDialog. */
    public void c(boolean showsDialog) {
        super.setShowsDialog(showsDialog);
    }

    /** getDialog. */
    public Dialog d() {
        return super.getDialog();
    }
}
