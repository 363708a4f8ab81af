// Stand-in for the resource stream that SslSetup.openResource wraps a bundled resource in:
// the real one can't be had here. It passes the bytes through unchanged.
package ipe.efl;

import java.io.FilterInputStream;
import java.io.InputStream;

public class kq extends FilterInputStream {

    public kq(InputStream in) {
        super(in);
    }
}
