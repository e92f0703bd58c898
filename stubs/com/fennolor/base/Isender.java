// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: where command frames go.
package com.fennolor.base;

import java.io.IOException;

public interface Isender {
    void send(byte[] frame) throws IOException;
}
