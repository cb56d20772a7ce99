/*
 * Stand-in for the support library's DialogFragment (obfuscated android.supports.v4.a.h); its base i
 * is an android.app.DialogFragment, so it shows its dialog as the framework class does.
 */
package android.supports.v4.a;

import android.app.Dialog;
import android.os.Bundle;

public class h extends i {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    public void show(n manager, String tag) {
        a(manager, tag);
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void a(n manager, String tag) {
        super.show(manager.manager, tag);
    }

    public void b() {
        super.dismiss();
    }

    public void c() {
        super.dismissAllowingStateLoss();
    }

    public void b(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    public void c(boolean showsDialog) {
        super.setShowsDialog(showsDialog);
    }

    public Dialog d() {
        return super.getDialog();
    }
}
