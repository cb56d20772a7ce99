/*
 * Builds an alert dialog with one text field for a promo code, rewrites the text as it is typed
 * into uppercase groups of four joined by dashes, and checks it when OK is pressed. OK gets its
 * handler in the show listener, so an invalid code sets an error on the input layout and the
 * dialog stays open. A valid code goes to the attached context if it implements PromoCodeListener,
 * and then the dialog dismisses itself.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velvatra.infinite.free.R;
import com.manager.smart.listener.SafeClickListener;

public class PromoCodeDialog extends BaseDialogFragment {

    // view
    TextInputEditText promoInput;
    TextInputLayout promoLayout;

    /**
     * The listener is set only when the host context implements PromoCodeListener. Otherwise it
     * stays null, and submitPromoCode skips the callback but still dismisses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PromoCodeListener) {
            this.listener = (PromoCodeListener) context;
        }
    }

    PromoCodeListener listener;

    @Override
    public void onReadArguments() {
        super.onReadArguments();

    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_promo_code);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_promocode_input, null, false);

        promoInput = (TextInputEditText) dialogView.findViewById(R.id.promo_text);
        promoLayout = (TextInputLayout) dialogView.findViewById(R.id.promo_layout);

        // The formatter replaces the whole text on each change, so submitPromoCode reads the
        // dashed, uppercased form.
        promoInput.addTextChangedListener(new PromoCodeFormatter());
        builder.setCancelable(true);
        builder.setView(dialogView);

        builder.setNegativeButton(android.R.string.cancel, null);
        // OK starts with a null listener, which would close the dialog on any click. The onShow
        // handler below replaces it, so an invalid code can keep the dialog open.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be visible as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is looked up inside onShow because AlertDialog creates its buttons
                // only when the dialog is shown.
                Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        submitPromoCode();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Reads the formatted text. On success it notifies the listener, if there is one, and closes.
     * On failure it leaves the dialog open with the error set.
     */
    void submitPromoCode() {
        String promoCode = promoInput.getText().toString();
        if (isValidPromoCode(promoCode)) {
            if(listener != null) {
                listener.onPromoCodeEntered(promoCode);
            }
            dismiss();
        } else {
            promoLayout.setError(getString(R.string.invalid_promo_code));
        }
    }

    public boolean isAlphanumeric(String string) {
        // Matches the whole string against one or more ASCII letters or digits, so an empty string
        // fails.
        return string.matches("[a-zA-Z0-9]+");
    }

    /**
     * Checks only the total length of 19 and the character set once dashes are removed, not where
     * the dashes sit. For example, "ABCD-EFGH-IJKL-MNOP" is 19 characters and becomes 16
     * alphanumerics.
     */
    boolean isValidPromoCode(String promoCode) {
        return promoCode.length() == 19 && isAlphanumeric(promoCode.replace("-", ""));
    }

    public class PromoCodeFormatter implements TextWatcher {

        /**
         * Holds the last text this watcher wrote. When editable.replace fires the watcher again,
         * the new text equals this value, so the second pass does nothing and the loop ends.
         */
        private String previousText = "";
        /**
         * Records whether the last edit was a one-character insertion. It decides whether a
         * trailing dash is added ahead of the next character.
         */
        private boolean isAdding = true;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Only single-character inserts and deletes change the flag. A paste or a
            // multi-character replace keeps the previous value.
            if (before == 0 && count == 1) {
                isAdding = true;
            } else if (before == 1 && count == 0) {
                isAdding = false;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String inputContent = editable.toString();

            if (!previousText.equals(inputContent)) {
                // Removes all dashes and rebuilds the text. A dash goes before every fourth index
                // of the stripped text, and non-alphanumeric characters are dropped. A dropped
                // character still advances the index, so it shifts the grouping. Example: "abcde"
                // becomes "ABCD-E".
                String editedText = inputContent.replace("-", "");
                StringBuilder stringBuilder = new StringBuilder();

                for (int i = 0; i < editedText.length(); i++) {
                    if (i > 0 && (i % 4) == 0) {
                        stringBuilder.append("-");
                    }
                    if (isAlphanumeric(String.valueOf(editedText.charAt(i)))) {
                        stringBuilder.append(Character.toUpperCase(editedText.charAt(i)));
                    }
                }
                // Add the next dash only while typing, not while deleting
                if (isAdding) {
                    String stringBuilderString = stringBuilder.toString();
                    // After the fourth typed character, "ABCD" has four non-dash characters, so it
                    // becomes "ABCD-". The length check stops this at 19 characters, so a full
                    // code gets no trailing dash. When deleting, "ABCD-E" minus "E" is rebuilt as
                    // "ABCD", which drops the dash as well.
                    if ((stringBuilderString.length() < 19) && !stringBuilderString.endsWith("-")) {
                        int length = stringBuilderString.replace("-", "").length();
                        if (length > 0 && (length % 4) == 0) {
                            stringBuilder.append("-");
                        }
                    }
                }

                previousText = stringBuilder.toString();
                // Replaces the whole content, which triggers this watcher again. The previousText
                // check stops that second pass.
                editable.replace(0, editable.length(), previousText);
            }
        }
    }

    /**
     * Receives the code exactly as shown in the field, dashes included.
     */
    public interface PromoCodeListener {
        void onPromoCodeEntered(String promoCode);
    }
}
