/*
 * Stand-in for jcifs' SmbException (jcifs.smb.SmbException), which the code calls under the
 * obfuscated name b.d.bb. Carries the real jcifs exception as its cause.
 */
package b.d;

import java.io.IOException;

public class bb extends IOException {

    bb(jcifs.smb.SmbException cause) {
        super(cause.getMessage(), cause);
    }
}
