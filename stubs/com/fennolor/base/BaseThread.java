// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: a thread with pause/stop flags.
package com.fennolor.base;

public class BaseThread extends Thread {
    protected volatile boolean stop, pause;

    public BaseThread() {
        setDaemon(true);
    }

    public void Pause() {
        pause = true;
    }

    // Wakes a thread waiting on itself while paused.
    public synchronized void Continue() {
        pause = false;
        notifyAll();
    }

    public void Stop() {
        stop = true;
        Continue();
    }
}
