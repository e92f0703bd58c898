// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: where device bytes come from.
package com.fennolor.base;

import java.io.IOException;

public interface Ireader {
    /** Blocks for bytes; -1 at the end of the stream. */
    int read(byte[] buffer) throws IOException;
}
