package com.obvenix.healthmonitor.ccxmonitor.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view redrawn by its own loop: run() takes the new data about 25 times a second and redraws
 * through postInvalidate. Pause/Continue/Stop control the loop; after Stop, run() returns.
 */
public abstract class DrawLoopView extends View implements Runnable {
    private static final long FRAME_MS = 40;
    private volatile boolean pause, stop;

    public DrawLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the data that arrived since the last frame; true when there is something new to draw. */
    protected abstract boolean takeData();

    @Override
    public void run() {
        try {
            while (!stop) {
                synchronized (this) {
                    while (pause && !stop) {
                        wait();
                    }
                }
                if (takeData()) {
                    postInvalidate();
                }
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException e) {
            // the loop ends
        }
    }

    public void Pause() {
        pause = true;
    }

    public synchronized void Continue() {
        pause = false;
        notifyAll();
    }

    public void Stop() {
        stop = true;
        Continue();
    }

    public boolean isPause() {
        return pause;
    }

    public boolean isStop() {
        return stop;
    }
}
