// Stand-in for the PC-300 SDK (com.fennolor.SpotCheck), which is not available: the command sender thread.
// Command frames use the Verifier framing. Tokens chosen for this stand-in: 0xFF cmd 2 version query, 0xFF cmd 3
// date and time [year-2000, month 1..12, day, hour, minute, second], 0x40 cmd 1/2 NIBP start/stop,
// 0x30 cmd 1/2 ECG start/stop.
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Isender;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SpotSendCMDThread extends BaseThread {
    /** The running session's sender; commands given while there is none are dropped. */
    private static volatile SpotSendCMDThread current;
    private final BlockingQueue<byte[]> commands = new LinkedBlockingQueue<byte[]>();
    private final Isender sender;

    SpotSendCMDThread(Isender sender) {
        this.sender = sender;
        current = this;
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                byte[] frame = commands.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    sender.send(frame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (current == this) {
            current = null;
        }
    }

    static void send(int token, int cmd, byte... payload) {
        SpotSendCMDThread t = current;
        if (t != null) {
            t.commands.add(Verifier.frame(token, cmd, payload));
        }
    }

    public static void SendDateAndTime() {
        Calendar c = Calendar.getInstance();
        send(0xFF, 3, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
    }

    public static void SendStartMeasure() {
        send(0x40, 1);
    }

    public static void SendStopMeasure() {
        send(0x40, 2);
    }

    public static void SendStartECG() {
        send(0x30, 1);
    }

    public static void SendStopECG() {
        send(0x30, 2);
    }
}
