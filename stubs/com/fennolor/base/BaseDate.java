// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: the data the parser hands out.
package com.fennolor.base;

import java.util.ArrayList;
import java.util.List;

public class BaseDate {
    public static boolean isReadVer;

    /** One wave sample; flag 1 marks a beat. */
    public static class Wave {
        public int data;
        public int flag;

        public Wave() {
        }
    }

    public static class ECGData {
        public int frameNum;
        public List<Wave> data = new ArrayList<Wave>();

        public ECGData() {
        }
    }
}
