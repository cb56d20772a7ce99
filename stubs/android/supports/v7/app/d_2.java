/*
 * Stand-in for the support library's AlertDialog (android.support.v7.app.AlertDialog), called under
 * its obfuscated name android.supports.v7.app.d_2, with its Builder as d_2.a_2. A framework
 * AlertDialog; the builder sets it up through the framework's public methods.
 */
package android.supports.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

public class d_2 extends android.app.AlertDialog {

    d_2(Context context) {
        super(context);
    }

    /** getButton. */
    public Button a(int which) {
        return super.getButton(which);
    }

    /** setIcon(int). */
    public void b(int resId) {
        super.setIcon(resId);
    }

    /** setIcon(Drawable). */
    public void a(Drawable icon) {
        super.setIcon(icon);
    }

    /** AlertDialog.Builder: every setter goes straight to the dialog that b() hands out. */
    public static class a_2 {

        private final d_2 dialog;

        public a_2(Context context) {
            dialog = new d_2(context);
        }

        /** getContext: the dialog's themed context. */
        public Context a() {
            return dialog.getContext();
        }

        /** setTitle(int). */
        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** setTitle(CharSequence). */
        public a_2 a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** setMessage(CharSequence). */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setView. */
        public a_2 b(View view) {
            dialog.setView(view);
            return this;
        }

        /** setCancelable. */
        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** setPositiveButton. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** setNegativeButton. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** setNeutralButton. */
        public a_2 c(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEUTRAL, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** setAdapter: the rows are shown in a list; a tap reports the row and closes the dialog. */
        public a_2 a(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            ListView list = new ListView(dialog.getContext());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setView(list);
            return this;
        }

        /** create. */
        public d_2 b() {
            return dialog;
        }
    }
}
