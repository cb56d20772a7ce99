/*
 * Stand-in for the support library's AppCompatDialogFragment
 * (android.support.v7.app.AppCompatDialogFragment), called under its obfuscated name
 * android.supports.v7.app.o. Adds nothing to the DialogFragment stand-in.
 */
package android.supports.v7.app;

public class o extends android.supports.v4.a.h {
}
