/*
 * Stand-in for jcifs' SmbAuthException under the obfuscated name b.d.v.
 */
package b.d;

public class v extends bb {

    v(jcifs.smb.SmbAuthException cause) {
        super(cause);
    }
}
