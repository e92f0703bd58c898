// Stand-in for the PC-300 SDK (com.fennolor.SpotCheck), which is not available: device state the parser keeps.
package com.fennolor.SpotCheck;

public class StatusMsg {
    /** 1 = ECG leads on, 2 = lead off (0 before the device has said). */
    public static int ECG_DEVICE_STATUS = 0;
    /** 0x2001 started, 0x2002 data, 0x2006 stopped or over. */
    public static int ECG_MEAUSESTATE = 0x2006;
    public static int mSoftVersion = 0;
    /**
     * NIBP error codes (7 bits) mapped to indexes of R.array.bp_err_new; index 10 ("Measurement OK") is never
     * an error. Table 0: codes 0..9 are the array's first ten; table 1: codes 1..4 are timeout, cuff type,
     * zero calibration and low battery; any other code is 15 ("Measurement error").
     */
    public static int[] NIBP_ERROR_0 = new int[128], NIBP_ERROR_1 = new int[128];

    static {
        for (int i = 0; i < 128; i++) {
            NIBP_ERROR_0[i] = i < 10 ? i : 15;
            NIBP_ERROR_1[i] = i >= 1 && i <= 4 ? 10 + i : 15;
        }
    }

    /** Called at ECG start. This stand-in buffers no ECG wave itself (the app does), so nothing is kept. */
    public static void cleanECGWAVE() {
    }
}
