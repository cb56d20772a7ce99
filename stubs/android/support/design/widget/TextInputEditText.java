/*
 * Stand-in for the design library's TextInputEditText: an EditText.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * No passing of the layout's hint to the input method, unlike the library.
 */
public class TextInputEditText extends EditText {

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
