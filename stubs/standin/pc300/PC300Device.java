// Stand-in for the PC-300 spot-check monitor itself (a Bluetooth serial device that cannot be had here): it writes
// the frames AnalyseData parses and answers the commands of SpotSendCMDThread (framing: see Verifier).
package standin.pc300;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PC300Device implements Runnable {
    /** The readings the device reports. */
    public int systolic = 120, diastolic = 80, mean = 93, bpPulse = 72;
    public int spo2 = 98, pulseRate = 72;
    /** Temperature in °C (30.00 to 42.99); glucose in mmol/L (1.7 to 27.8). */
    public float temperature = 36.7f, glucose = 5.6f;
    /** ecgResult is an index of R.array.ecg_measureres; battery is a level 0..3. */
    public int ecgHeartRate = 75, ecgResult = 0, battery = 3;

    private final DataInputStream in;
    private final OutputStream out;

    public PC300Device(InputStream fromApp, OutputStream toApp) {
        in = new DataInputStream(fromApp);
        out = toApp;
    }

    /** Answers the commands on a daemon thread until the command stream ends. */
    public Thread start() {
        Thread t = new Thread(this, "PC300Device");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        try {
            int prev = -1, b;
            while ((b = in.read()) >= 0) {
                if (prev == 0xAA && b == 0x55) {
                    int token = in.readUnsignedByte();
                    byte[] rest = new byte[in.readUnsignedByte()]; // CMD, payload, CHK
                    in.readFully(rest);
                    answer(token, rest[0] & 0xFF);
                    b = -1;
                }
                prev = b;
            }
        } catch (IOException e) {
            // the app closed the stream
        }
    }

    private void answer(int token, int cmd) throws IOException {
        if (token == 0xFF && cmd == 2) {
            // version: software 3.1, hardware 1.2, battery level; then the ECG module: leads on, not measuring
            frame(0xFF, 2, 0x31, 0x12, battery);
            frame(0x31, 2, 0x40);
        } else if (token == 0x40 && cmd == 1) {
            sendBloodPressure();
        } else if (token == 0x40 && cmd == 2) {
            frame(0x40, 2);
        } else if (token == 0x30 && cmd == 1) {
            sendEcgRun();
        } else if (token == 0x30 && cmd == 2) {
            frame(0x30, 2);
        }
    }

    /** NIBP started, two cuff pressures (the first a new reading), then the result. */
    public void sendBloodPressure() throws IOException {
        frame(0x40, 1);
        frame(0x42, 1, 0x10, 80);
        frame(0x42, 1, 0x00, 160);
        frame(0x43, 1, (systolic >> 8) & 0x7F, systolic & 0xFF, mean, diastolic, bpPulse);
    }

    /** SpO2 with pulse rate (PI 1.5, probe in), then one pulse of pleth wave with the beat flagged. */
    public void sendSpO2() throws IOException {
        frame(0x53, 1, spo2, pulseRate & 0xFF, pulseRate >> 8, 15, 0);
        int[] wave = new int[25];
        for (int i = 0; i < wave.length; i++) {
            wave[i] = (int) (60 + 50 * Math.sin(Math.PI * i / wave.length)) | (i == 12 ? 0x80 : 0);
        }
        frame(0x52, 1, wave);
    }

    public void sendTemperature() throws IOException {
        int raw = Math.round((temperature - 30) * 100);
        frame(0x72, 1, 0, raw >> 8, raw & 0xFF);
    }

    /** The value in tenths, as two BCD bytes. */
    public void sendGlucose() throws IOException {
        int v = Math.round(glucose * 10);
        frame(0x73, 1, 0, bcd(v / 100), bcd(v % 100));
    }

    /** ECG started, gain 1, three frames of 12-bit samples with one flagged R peak each, then the result. */
    public void sendEcgRun() throws IOException {
        frame(0x30, 1, 0);
        frame(0x34, 1, 0, 1, 0);
        for (int n = 0; n < 3; n++) {
            int[] p = new int[25 * 2 + 3];
            p[0] = n;
            for (int i = 0; i < 25; i++) {
                int v = i == 10 ? 2648 : 2048, flag = i == 10 ? 0x40 : 0;
                p[1 + 2 * i] = 0x80 | flag | (v >> 8);
                p[2 + 2 * i] = v & 0xFF;
            }
            p[51] = ecgHeartRate;
            p[52] = 0; // bit 7 set would mean lead off
            frame(0x32, 1, p);
        }
        frame(0x33, 1, ecgResult, 0, ecgHeartRate);
    }

    private static int bcd(int v) {
        return (v / 10) << 4 | v % 10;
    }

    private synchronized void frame(int token, int cmd, int... payload) throws IOException {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) token;
        f[3] = (byte) (payload.length + 2);
        f[4] = (byte) cmd;
        int sum = f[2] + f[3] + f[4];
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
            sum += f[5 + i];
        }
        f[f.length - 1] = (byte) sum;
        out.write(f);
        out.flush();
    }
}
