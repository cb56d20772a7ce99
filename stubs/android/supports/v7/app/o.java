/*
 * Stand-in for the support library's AppCompatDialogFragment (obfuscated android.supports.v7.app.o).
 */
package android.supports.v7.app;

public class o extends android.supports.v4.a.h {
}
