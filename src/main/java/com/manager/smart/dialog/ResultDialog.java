/*
 * Shows an outcome dialog built from fragment arguments: a title, an optional message, an optional
 * suggestion text and an optional list of file names. newInstance packs these into a Bundle under
 * fixed keys. createDialog, called through BaseDialogFragment, reads them back and adds a detail
 * view only when there is something to show in it. When the dialog is dismissed, the hosting
 * activity is told if it listens for dismissals.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.LogFactory;
import com.manager.smart.helper.CommonUtils;

import java.util.ArrayList;
import java.util.logging.Logger;

public class ResultDialog extends BaseDialogFragment {
    private static final Logger logger = LogFactory.getLogger(ResultDialog.class);
    
    public static ResultDialog newInstance(int title, String message,
            String suggestion, ArrayList<String> filenameList) {
        ResultDialog dialog = new ResultDialog();
        
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putString("MESSAGE", message);
        // The suggestion is stored under the ERROR_MESSAGE key, which createDialog reads back into
        // the error_message view.
        args.putString("ERROR_MESSAGE", suggestion);
        args.putStringArrayList("FILENAME_LIST", filenameList);
        dialog.setArguments(args);
        
        return dialog;
    }
    
    @Override
    public void onReadArguments() {
        super.onReadArguments();
    }
    
    @Override
    public Dialog createDialog() {
        Bundle args = getArguments();
        Dialog dialog = null;
        // Without arguments, no dialog is built and null is returned after logging.
        if (args == null) {
            logger.severe("NO BUNDLE!!!!!");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // If TITLE is missing, the failure title is used.
            builder.setTitle(args.getInt("TITLE", R.string.dialog_title_failure));
            String message = args.getString("MESSAGE");
            if (message != null) {
                builder.setMessage(message);
            }
            
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_command_result, null,
                    false);
            
            boolean hasDetails = false;
            
            String errorMessage = args.getString("ERROR_MESSAGE");
            // Null and empty suggestions both leave the view hidden.
            if (!TextUtils.isEmpty(errorMessage)) {
                TextView errorMessageView = (TextView) view
                        .findViewById(R.id.error_message);
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(errorMessage);
                hasDetails = true;
            }
            
            ArrayList<String> filenameList = args
                    .getStringArrayList("FILENAME_LIST");
            if (filenameList != null && filenameList.size() > 0) {
                View scroll = view.findViewById(R.id.filenames_scroll);
                scroll.setVisibility(View.VISIBLE);
                LinearLayout filenameContainer = (LinearLayout) view
                        .findViewById(R.id.filenames_container);
                for (String filename : filenameList) {
                    // Each name gets its own row view, inflated from a layout and appended to the
                    // container in list order.
                    TextView filenameView = (TextView) inflater.inflate(
                            R.layout.dialog_command_result_filename, null,
                            false);
                    filenameView.setText(filename);
                    filenameContainer.addView(filenameView);
                }
                // Only more than five names cap the scroll area at 100 dp. Six names scroll inside
                // 100 dp, while three keep the layout's own height and show in full.
                if (filenameList.size() > 5) {
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    lp.height = CommonUtils.dpToPx(getContext(), 100);
                    scroll.setLayoutParams(lp);
                }
                hasDetails = true;
            }
            
            // With no suggestion and no file names, the custom view is left out, so the dialog
            // shows only the title, the message and the button.
            if (hasDetails) {
                builder.setView(view);
            }
            
            // A null listener leaves the OK button with its default dismiss behavior.
            builder.setPositiveButton(android.R.string.ok, null);
            
            dialog = builder.create();
        }
        return dialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        Activity activity = getActivity();
        // Forwards the dismissal to the activity only when it implements
        // DialogInterface.OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
