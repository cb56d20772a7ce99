/*
 * Stand-in for the support library's ContextCompat (obfuscated android.supports.v4.b.c_2).
 */
package android.supports.v4.b;

import android.content.Context;

public class c_2 {

    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
