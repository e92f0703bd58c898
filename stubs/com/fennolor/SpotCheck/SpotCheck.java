// Stand-in for the PC-300 SDK (com.fennolor.SpotCheck), which is not available: one device session, running
// the reader (Receive), the parser (AnalyseData) and the command sender (SpotSendCMDThread).
package com.fennolor.SpotCheck;

import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.Receive;

public class SpotCheck {
    private final Ireader reader;
    private final Isender sender;
    private final ISpotCheckCallBack callBack;
    private Receive receive;
    private AnalyseData analyseData;
    private SpotSendCMDThread sendThread;

    public SpotCheck(Ireader reader, Isender sender, ISpotCheckCallBack callBack) {
        this.reader = reader;
        this.sender = sender;
        this.callBack = callBack;
    }

    public void Start() {
        Receive.originalData.clear();
        receive = new Receive(reader, new Runnable() {
            @Override
            public void run() {
                callBack.OnConnectLose();
            }
        });
        analyseData = new AnalyseData(callBack);
        sendThread = new SpotSendCMDThread(sender);
        receive.start();
        analyseData.start();
        sendThread.start();
    }

    /** The reply (token 0xFF cmd 2) gives OnGetDeviceVer. */
    public void QueryDeviceVer() {
        SpotSendCMDThread.send(0xFF, 2);
    }

    public void Pause() {
        analyseData.Pause();
    }

    public void Continue() {
        analyseData.Continue();
    }

    public void Stop() {
        receive.Stop();
        analyseData.Stop();
        sendThread.Stop();
    }
}
