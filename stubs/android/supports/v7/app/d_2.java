/*
 * Stand-in for the support library's AlertDialog under its obfuscated name d_2 (Builder d_2.a_2,
 * b() = create): a framework AlertDialog that the builder sets up directly.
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

    public Button a(int which) {
        return super.getButton(which);
    }

    public void b(int resId) {
        super.setIcon(resId);
    }

    public void a(Drawable icon) {
        super.setIcon(icon);
    }

    public static class a_2 {

        private final d_2 dialog;

        public a_2(Context context) {
            dialog = new d_2(context);
        }

        public Context a() {
            return dialog.getContext();
        }

        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public a_2 a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a_2 b(View view) {
            dialog.setView(view);
            return this;
        }

        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public a_2 c(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEUTRAL, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** setAdapter: a tap on a row reports it and closes the dialog. */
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

        public d_2 b() {
            return dialog;
        }
    }
}
