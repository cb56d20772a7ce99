/*
 * Stand-in for the support library's Toolbar: the framework Toolbar, so e_2.a(Toolbar) can make it
 * the action bar.
 */
package android.supports.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
