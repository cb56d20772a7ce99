/*
 * Stand-in for jcifs' SmbAuthException (jcifs.smb.SmbAuthException), which the code calls under the
 * obfuscated name b.d.v: access to the host was refused.
 */
package b.d;

public class v extends bb {

    v(jcifs.smb.SmbAuthException cause) {
        super(cause);
    }
}
