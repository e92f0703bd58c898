// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: an Isender over a stream.
package com.fennolor.base;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamSender implements Isender {
    private final OutputStream out;

    public OutputStreamSender(OutputStream out) {
        this.out = out;
    }

    @Override
    public void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }
}
