/*
 * Stand-in for jcifs' SmbFile under the obfuscated name b.d.bc: wraps a jcifs 1.3.17 SmbFile.
 */
package b.d;

import java.net.MalformedURLException;
import java.net.URL;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class bc {

    private final SmbFile file;

    public bc(String url) throws MalformedURLException {
        this(new SmbFile(url));
    }

    private bc(SmbFile file) {
        this.file = file;
    }

    public bc[] v() throws bb {
        SmbFile[] files;
        try {
            files = file.listFiles();
        } catch (SmbAuthException e) {
            throw new v(e);
        } catch (SmbException e) {
            throw new bb(e);
        }
        bc[] result = new bc[files.length];
        for (int k = 0; k < files.length; k++) {
            result[k] = new bc(files[k]);
        }
        return result;
    }

    public URL getURL() {
        return file.getURL();
    }
}
