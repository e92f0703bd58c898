/*
 * Runs a session with a spot-check device and turns its callbacks into messages for one shared
 * Handler. startSend records the handler and context, and only for the three supported model
 * strings does it create, start and query a SpotCheck whose replies arrive in SpotCallBack.
 * Readings become Message objects with a what code from the constants below, arg1/arg2 values or a
 * Bundle, while wave samples are appended to the shared static lists instead. The handler must be
 * set, through startSend or setmHandler, before the device starts replying, because every posting
 * callback uses mHandler directly. StopSend ends the session and zeroes the stored version
 * numbers.
 */
package com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.SpotCheck.ISpotCheckCallBack;
import com.fennolor.SpotCheck.SpotCheck;
import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.client.WebSocketClient;

public class StaticSend {
    /**
     * Only created for the three supported model strings, and null at other times, so Pause,
     * Continue and StopSend each check it first.
     */
    private static SpotCheck spotCheck;
    public static boolean
            pause,// 是否暂停
            start,// 是否开始
            isECGData = false,// 是否是ECG数据
            is128 = false;// 是否是128频率的ECG数据

    public static int
            HWMinor = 0,// 硬件版本号
            HWMajor = 0;// 硬件版本号

    public static int
            SWMinor = 0,// 软件版本号
            SWMajor = 0;// 软件版本号

    public static int
            ALMinor = 0,
            ALMajor = 0;
    /**
     * These codes go in Message.what, so receivers of mHandler switch on them; each callback below
     * picks one code and decides what goes in arg1, arg2, obj or the Bundle.
     */
    public static final int
            MSG_DATA_DEVICE_ID = 0x0201,// 设备id
            MSG_DATA_DEVICE_VS = 0x0202,// 设备型号
            MSG_DATA_SPO2_PARA = 0x0203,// 血氧实时数据，bundle
            MSG_DATA_SPO2_WAVE = 0x0204,// 血氧波形数据，bundle
            MSG_DATA_TEMP = 0x0205,// 体温实时数据，bundle
            MSG_DATA_GLU = 0x0206,// 血糖实时数据，bundle
            MSG_DATA_DEVICE_SHUT = 0x0207,//设备关闭事件
            MSG_DATA_DISCON = 0x0208,//设备断开事件
            MSG_DATA_ECG_STATUS_CH = 0X0209,//ECG状态改变,2 ECG结果改变
            MSG_DATA_NIBP_STATUS_CH = 0X020A,//NIBP状态改变
            MSG_DATA_NIBP_REALTIME = 0X020B,//NIBP实时数据
            MSG_DATA_NIBP_END = 0X020C, //NIBP血压值数据
            MSG_DATA_ECG_WAVE = 0X020D, //ECG 波形数据
            MSG_DATA_BATTERY = 0X020E, // 电量
            MSG_DATA_ECG_GAIN = 0X0210, //告知当前导联类型，并获取增益值
            MSG_DATA_PULSE = 0X020F;   // 脉率
    protected static Context mContext;
    /**
     * Gets both SpO2 and ECG samples; isECGData records which kind was appended last.
     */
    public static List<BaseDate.Wave>
            DRAWDATA = Collections.synchronizedList(new ArrayList<BaseDate.Wave>());// 需要绘图的数据
    // Both lists are filled by the parser thread and drained by the draw views' threads.
    public static List<BaseDate.Wave> SPOWAVE = Collections.synchronizedList(new ArrayList<BaseDate.Wave>());//SpO2数据
    public static final String
            DATATYPEKEY_ECG_WAVE = "ecgwave",// 实时ECG数据
            DATATYPEKEY_ECG_FILE = "ecgFile";//ECG存数据文件
    /**
     * Shared by every SpotCallBack method that posts a message; set by startSend when a handler is
     * passed, otherwise by setmHandler.
     */
    private static Handler mHandler;

    //WebSocket客户端
    protected WebSocketClient mWebSocketClient;


    /***********************初始化与开始***************************/
    public static void startSend(Context context, String bindingDeviceType, Ireader Ireader, Isender Isender, Handler mH) {
        // A null or empty device type does nothing at all: start, the handler and the context keep
        // their earlier values.
        if (bindingDeviceType != null && !bindingDeviceType.equals("")) {
            start = true;
            // SendService passes no handler: the screen has set it already (setmHandler).
            if (mH != null) {
                mHandler = mH;
            }
            mContext = context;
            // Any other non-empty type still sets start and the context but creates no SpotCheck,
            // so the device delivers no callbacks.
            if (bindingDeviceType.equals("PC_300SNT") || bindingDeviceType.equals("PC-200") || bindingDeviceType.equals("PC-100")) {
                spotCheck = new SpotCheck(Ireader, Isender, new SpotCallBack());
                // Start comes before QueryDeviceVer; the version reply arrives later through
                // OnGetDeviceVer.
                spotCheck.Start();
                spotCheck.QueryDeviceVer();
            }

        }
    }


    // 结束发送
    public static void StopSend() {
        start = false;
        if (spotCheck != null) {
            spotCheck.Stop();
            // Clearing the reference makes later Pause, Continue or StopSend calls no-ops until
            // startSend creates a new one.
            spotCheck = null; // 释放
        }

        // Zeroing the versions stops a later device from showing the numbers reported by this one.
        ALMinor = 0;
        ALMajor = 0;

        SWMinor = 0;
        SWMajor = 0;

        HWMinor = 0;
        HWMajor = 0;

    }

    // 暂停
    public static void Pause() {
        pause = true;
        if (spotCheck != null) {
            spotCheck.Pause();
        }
    }

    // 继续
    public static void Continue() {
        pause = false;
        if (spotCheck != null) {
            spotCheck.Continue();
        }
    }

    public static void setmHandler(Handler mH) {
        mHandler = mH;
    }

    /******************回调接口****************************/
    private static class SpotCallBack implements ISpotCheckCallBack {

        @Override
        public void OnGetDeviceID(String did) { // 获取设备ID
            // The device ID is sent as the message obj, with no arguments.
            mHandler.obtainMessage(MSG_DATA_DEVICE_ID, did).sendToTarget();

        }

        @Override
        public void OnGetDeviceVer(int HWMajor, int HWMinor, int SWMajor, int SWMinor, int energy, int levels) {//获取设备版本号
            StaticSend.HWMajor = HWMajor;
            StaticSend.HWMinor = HWMinor;

            StaticSend.SWMajor = SWMajor;
            StaticSend.SWMinor = SWMinor;

            // The version numbers are kept only in the static fields; the handler gets the battery
            // values, with energy in arg1 and levels in arg2.
            mHandler.obtainMessage(MSG_DATA_BATTERY, energy, levels).sendToTarget();
        }


        @Override
        public void OnGetSpO2Param(int SpO2, int HR, float PI, boolean bIsFingle, int nStatus) {// 获取血氧参数
            Message message = mHandler.obtainMessage(MSG_DATA_SPO2_PARA);
            Bundle mBundle = new Bundle();
            /*
             * nSpO2：血氧饱和度
             * nPR：脉率
             * nPI：灌注指数
             * bProbe：TRUE.已插入手指,FALSE.未插入手指
             */
            mBundle.putInt("nSpO2", SpO2);
            // The Bundle keys differ from the parameter names: the heart rate goes under "nPR" and
            // nStatus under "nMode".
            mBundle.putInt("nPR", HR);
            mBundle.putFloat("nPI", PI);
            mBundle.putBoolean("bProbe", bIsFingle);
            mBundle.putInt("nMode", nStatus);
            message.setData(mBundle);
            mHandler.sendMessage(message);
        }


        @Override
        public void OnGetSpO2Wave(List<BaseDate.Wave> data) {//获取波形
            // The same samples go into both lists; clearing isECGData marks the latest drawing
            // data as SpO2.
            DRAWDATA.addAll(data);
            SPOWAVE.addAll(data);
            if (isECGData) {
                isECGData = false;
            }
        }


        @Override
        public void OnGetTmp(boolean bUseing, boolean bIsOff, float nTmp, int nTmpStatus, int nErrno) {//获取体温
            Message message = mHandler.obtainMessage(MSG_DATA_TEMP);
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("bManualStart", bUseing);
            mBundle.putBoolean("bProbeOff", bIsOff);
            mBundle.putFloat("nTmp", nTmp);
            mBundle.putInt("nTmpStatus", nTmpStatus);
            // Here too the keys differ from the parameters: bUseing is stored as "bManualStart",
            // bIsOff as "bProbeOff" and nErrno as "nResultStatus".
            mBundle.putInt("nResultStatus", nErrno);
            message.setData(mBundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void OnGetGlu(float fGlu, int nErrno, int GlucoseCom) {//获取血糖
            Message message = mHandler.obtainMessage(MSG_DATA_GLU);
            Bundle mBundle = new Bundle();
            /*
             * nGlu：血糖值
             * nGluStatus：测量状态
             */
            mBundle.putInt("nGluStatus", nErrno);
            mBundle.putFloat("nGlu", fGlu);
            message.setData(mBundle);
            mHandler.sendMessage(message);
        }

        /**
         * This callback and the other empty ones below send nothing to the handler, so those
         * events go no further than this class.
         */
        @Override
        public void NIBP_StartStaticAdjusting() {//进入静态调零模式
        }

        @Override
        public void OnGetPowerOff() {//设备关机
        }

        @Override
        public void OnGetECGVer(int HWMajor, int HWMinor, int SWMajor, int SWMinor) {//获取ecg版本号
        }

        @Override
        public void OnConnectLose() {//端口连接丢失
        }

        @Override
        public void OnGetGLUAction(int num) {
        }


        @Override
        public void OnGetNIBPMode(int Mode) {//获取血压模式
        }

        @Override
        public void OnGetECGAction(int status) { //获取ecg动作
            // The ECG action goes in arg1 with arg2 set to 0; OnGetECGResult posts the same code
            // with arg1 fixed at 2.
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, status, 0).sendToTarget();
        }

        @Override
        public void OnGetNIBPAction(int runAct) {
            //可以获取血压的大状态
            mHandler.obtainMessage(MSG_DATA_NIBP_STATUS_CH, runAct, 0).sendToTarget();
        }

        @Override
        public void OnGetNIBPStatus(int nerr, int major, int status, int step, int error) {//获取动作状态
        }


        @Override
        public void OnGetTMPAction(int num) {
        }

        @Override
        public void OnGetGluStatus(int nResult, int Notenum, int TestSta, int ErrNo, int GlucoseCom) {//获取血糖状态
        }

        @Override
        public void OnGetTmpStatus(int nResult, int Duration, int ErrNo, int PaokMode, int BatState) {//获取体温状态
        }

        @Override
        public void OnGetSpO2Action(int num) {
        }

        @Override
        public void OnGetSpO2Status(int nResult, int Status, int ErrNo, int Pi, int BatState) {//获取血氧状态
        }

        @Override
        public void OnGetECGRealTime(BaseDate.ECGData data, int currentHR,
                                     boolean isLeadOff, int errno) {//获取ecg实时图形
            isECGData = true;

            // An errno of 255 marks 128-rate ECG data; any other value clears the flag, so the
            // flag always describes the latest packet.
            if (errno == 255) {
                is128 = true;
            } else {
                is128 = false;
            }
            // The samples go into the drawing list, and the whole ECGData object also travels as
            // the message obj, together with a Bundle holding the lead-off flag and heart rate.
            DRAWDATA.addAll(data.data);

            Message msg = mHandler.obtainMessage(MSG_DATA_ECG_WAVE, data);
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("bLeadoff", isLeadOff);
            mBundle.putInt("nHR", currentHR);
            msg.setData(mBundle);
            mHandler.sendMessage(msg);

        }

        @Override
        public void OnGetECGResult(int nResult, int nHR) {//获取ecg结果
            // arg1 is 2, arg2 carries nResult and nHR is boxed as the obj.
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 2, nResult, nHR).sendToTarget();
        }

        @Override
        public void onGetECGGain(final int lastGain, final int channel) {//获取ecg增益
            final int mlastGain = lastGain;
            final int mChannel = channel;
            // The gain goes in arg1 and the channel in arg2.
            mHandler.obtainMessage(MSG_DATA_ECG_GAIN, mlastGain, mChannel).sendToTarget();

        }


        @Override
        public void OnGetNIBPRealTime(boolean bStart, int pressure) {//返回数据表示正在测量血压,实时检测时的压力值
            // arg1 is 0 while bStart is true and 1 otherwise, with the pressure in arg2; for
            // example bStart true and pressure 120 post arg1 0 and arg2 120.
            if (bStart) {
                mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 0, pressure).sendToTarget();
            } else {
                mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 1, pressure).sendToTarget();
            }
        }

        @Override
        public void OnGetNIBPResult(boolean bIsExcept, int pressure, int StaticPressure, int sys, int dia, int pulse, int error) {//返回数据表示血压测量过程结束
            // The keys map as follows: "bHR" holds bIsExcept, "nPulse" holds the pressure argument
            // and "nGrade" holds the pulse argument; StaticPressure is not sent.
            Message msg = mHandler.obtainMessage(MSG_DATA_NIBP_END);
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("bHR", bIsExcept);
            mBundle.putInt("nPulse", pressure);
            mBundle.putInt("nSYS", sys);
            mBundle.putInt("nDIA", dia);
            mBundle.putInt("nGrade", pulse);
            mBundle.putInt("nBPErr", error);
            msg.setData(mBundle);
            mHandler.sendMessage(msg);
        }
    }
}
