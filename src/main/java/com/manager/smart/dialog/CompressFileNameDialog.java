/*
 * Shows a text field prefilled with a name and lets the user edit it. The trimmed name goes to a
 * callback once it is non-empty and passes the special-character check. The name comes in through
 * the newInstance arguments and is read back in onReadArguments, and createDialog puts it in the
 * field. The OK button and the keyboard Enter or Done action both call submit, which checks the
 * name, notifies the callback and dismisses the dialog. The submitted flag stops a second OK tap
 * or key action from reporting an accepted name again, and setCallback must be called before the
 * user confirms.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.PathUtils;

public class CompressFileNameDialog extends BaseDialogFragment {
    private String fileName;
    private EditText nameInput;
    /**
     * Set through setCallback; when it is null, a valid name is not reported and the dialog stays
     * open.
     */
    private CompressFileNameDialog.NameCallback callback;
    private boolean submitted = false;

    public static CompressFileNameDialog newInstance(String fileName) {
        CompressFileNameDialog frag = new CompressFileNameDialog();
        Bundle args = new Bundle();
        args.putString("FILE_NAME", fileName);
        frag.setArguments(args);
        return frag;
    }

    public CompressFileNameDialog() {}


    public void setCallback(CompressFileNameDialog.NameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReadArguments() {
        super.onReadArguments();
        fileName = getArguments().getString("FILE_NAME");
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(com.velvatra.infinite.free.R.string.dialog_title_compress_file);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(com.velvatra.infinite.free.R.layout.dialog_compress_file_name, null, false);
        nameInput = (EditText) view.findViewById(com.velvatra.infinite.free.R.id.compress_file_name_input);

        nameInput.setText(fileName);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // True for any Enter key event or for the Done action; returning true consumes the
                // action so the editor does not handle it further.
                if (event != null &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The listener here is null and the real one is attached to the button in onShow, which
        // stops AlertDialog from dismissing by itself, so the dialog stays open when the name is
        // rejected.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to appear with the window so the prefilled name can be edited
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        submit();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void submit() {
        if(!submitted) {
            // The name is trimmed before the checks, so a name of only spaces counts as empty.
            String name = nameInput.getText().toString().trim();
            if( TextUtils.isEmpty(name)) {
                Toast.makeText(getActivity(),
                        com.velvatra.infinite.free.R.string.file_name_cannot_be_empty,
                        Toast.LENGTH_LONG).show();
            } else if(PathUtils.containsSpecialCharacters(name)) {
                Toast.makeText(getActivity(), getString(com.velvatra.infinite.free.R.string.contains_special_characters), Toast.LENGTH_LONG).show();
            } else {
                if(callback != null) {
                    callback.onNameEntered(name);
                    submitted = true;
                    dismiss();
                }
            }
        }
    }


    public interface NameCallback {
        public void onNameEntered(String name);
    }

}
