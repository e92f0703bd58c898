// Stand-in for the PC-300 SDK (com.fennolor.SpotCheck), which is not available: the parser's callbacks.
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import java.util.List;

public interface ISpotCheckCallBack {
    void OnGetDeviceID(String did);

    void OnGetDeviceVer(int HWMajor, int HWMinor, int SWMajor, int SWMinor, int energy, int levels);

    void OnGetSpO2Param(int SpO2, int HR, float PI, boolean bIsFingle, int nStatus);

    void OnGetSpO2Wave(List<BaseDate.Wave> data);

    void OnGetTmp(boolean bUseing, boolean bIsOff, float nTmp, int nTmpStatus, int nErrno);

    void OnGetGlu(float fGlu, int nErrno, int GlucoseCom);

    void NIBP_StartStaticAdjusting();

    void OnGetPowerOff();

    void OnGetECGVer(int HWMajor, int HWMinor, int SWMajor, int SWMinor);

    void OnConnectLose();

    void OnGetGLUAction(int num);

    void OnGetNIBPMode(int Mode);

    void OnGetECGAction(int status);

    void OnGetNIBPAction(int runAct);

    void OnGetNIBPStatus(int nerr, int major, int status, int step, int error);

    void OnGetTMPAction(int num);

    void OnGetGluStatus(int nResult, int Notenum, int TestSta, int ErrNo, int GlucoseCom);

    void OnGetTmpStatus(int nResult, int Duration, int ErrNo, int PaokMode, int BatState);

    void OnGetSpO2Action(int num);

    void OnGetSpO2Status(int nResult, int Status, int ErrNo, int Pi, int BatState);

    void OnGetECGRealTime(BaseDate.ECGData data, int currentHR, boolean isLeadOff, int errno);

    void OnGetECGResult(int nResult, int nHR);

    void onGetECGGain(int lastGain, int channel);

    void OnGetNIBPRealTime(boolean bStart, int pressure);

    void OnGetNIBPResult(boolean bIsExcept, int pressure, int StaticPressure, int sys, int dia, int pulse, int error);
}
