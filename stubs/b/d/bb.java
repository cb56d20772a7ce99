/*
 * Stand-in for jcifs' SmbException under the obfuscated name b.d.bb; the jcifs one is its cause.
 */
package b.d;

import java.io.IOException;

public class bb extends IOException {

    bb(jcifs.smb.SmbException cause) {
        super(cause.getMessage(), cause);
    }
}
