// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: the reader thread that fills
// originalData from the device stream.
package com.fennolor.base;

import java.util.List;
import java.util.Vector;

public class Receive extends BaseThread {
    /** Bytes read from the device, in order; the reader appends, AnalyseData removes from the head. */
    public static List<Byte> originalData = new Vector<Byte>();

    private final Ireader reader;
    private final Runnable onLost;

    public Receive(Ireader reader, Runnable onLost) {
        this.reader = reader;
        this.onLost = onLost;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        try {
            int n;
            while (!stop && (n = reader.read(buffer)) >= 0) {
                for (int i = 0; i < n && !stop; i++) {
                    originalData.add(buffer[i]);
                }
            }
        } catch (Exception e) {
            // the stream was closed or broke
        }
        if (!stop) {
            onLost.run();
        }
    }
}
