// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: an Ireader over a stream.
package com.fennolor.base;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamReader implements Ireader {
    private final InputStream in;

    public InputStreamReader(InputStream in) {
        this.in = in;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return in.read(buffer);
    }
}
