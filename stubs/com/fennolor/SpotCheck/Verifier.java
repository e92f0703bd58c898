// Stand-in for the PC-300 SDK (com.fennolor.SpotCheck), which is not available: the frame checker.
// Framing chosen for this stand-in (both directions): [0xAA][0x55][TOKEN][LEN][CMD][payload: LEN-2 bytes][CHK],
// LEN counts CMD, the payload and CHK; CHK is the low byte of the sum of TOKEN, LEN, CMD and the payload.
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseProtocol;

import java.util.List;

public class Verifier implements BaseProtocol {
    static final byte H1 = (byte) 0xAA, H2 = 0x55;

    static byte[] frame(int token, int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = H1;
        f[1] = H2;
        f[2] = (byte) token;
        f[3] = (byte) (payload.length + 2);
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 2; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /**
     * Drops bytes before the first header, and a header whose frame fails the checksum; then counts the
     * valid frames that follow each other from the head. Anything after them waits for the next call.
     */
    @Override
    public int checkIntactCnt(List<Byte> data) {
        synchronized (data) {
            int count = 0, pos = 0;
            while (true) {
                while (pos == 0 && data.size() >= 2 && (data.get(0) != H1 || data.get(1) != H2)) {
                    data.remove(0);
                }
                if (data.size() < pos + 4 || data.get(pos) != H1 || data.get(pos + 1) != H2) {
                    return count;
                }
                int len = data.get(pos + 3) & 0xFF;
                if (data.size() < pos + len + 4) {
                    return count;
                }
                int sum = 0;
                for (int i = pos + 2; i < pos + len + 3; i++) {
                    sum += data.get(i);
                }
                if (len < 2 || (byte) sum != data.get(pos + len + 3)) {
                    if (pos > 0) {
                        return count;
                    }
                    data.remove(0);
                    continue;
                }
                count++;
                pos += len + 4;
            }
        }
    }
}
