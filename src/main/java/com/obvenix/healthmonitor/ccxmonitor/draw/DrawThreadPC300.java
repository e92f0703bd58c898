/*
 * The loop thread moves every new sample from the shared DRAWDATA list into a 300-slot window,
 * which scrolls left once it is full. onDraw, on the UI thread, draws the window as a polyline
 * from the left edge. Both threads lock the samples array while touching the window or count.
 * Scaling reads the static isECGData and is128 flags at draw time, not when the samples arrived.
 */
package com.obvenix.healthmonitor.ccxmonitor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import com.fennolor.base.BaseDate;
import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.StaticSend;

import java.util.ArrayList;
import java.util.List;

/**
 * The live ECG / pleth wave of the PC-300, drawn from StaticSend.DRAWDATA. A drawn sample with
 * flag 1 (a beat) posts the pulse message (StaticSend.MSG_DATA_PULSE) to the handler.
 */
public class DrawThreadPC300 extends DrawLoopView {
    private final int[] samples = new int[300];
    private int count = 0;
    private int gain = 1;
    private Handler mHandler;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawThreadPC300(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
    }

    public void setmHandler(Handler handler) {
        mHandler = handler;
    }

    /** The ECG amplitude factor; 0 is taken as 1. */
    public void setGain(int gain) {
        this.gain = Math.max(1, gain);
    }

    public void cleanWaveData() {
        StaticSend.DRAWDATA.clear();
        synchronized (samples) {
            // Resetting count empties the window; old array values are simply overwritten by later
            // samples.
            count = 0;
        }
        postInvalidate();
    }

    @Override
    protected boolean takeData() {
        List<BaseDate.Wave> fresh;
        synchronized (StaticSend.DRAWDATA) {
            if (StaticSend.DRAWDATA.isEmpty()) {
                return false;
            }
            // Copied under the list's lock and processed after it is released, so producers wait
            // only for the copy.
            fresh = new ArrayList<BaseDate.Wave>(StaticSend.DRAWDATA);
            StaticSend.DRAWDATA.clear();
        }
        boolean beat = false;
        synchronized (samples) {
            for (BaseDate.Wave w : fresh) {
                if (count == samples.length) {
                    // Window full: everything shifts left by one, dropping the oldest, and count
                    // drops to 299 before the new sample goes in at the end.
                    System.arraycopy(samples, 1, samples, 0, --count);
                }
                samples[count++] = w.data;
                // One flagged sample is enough; several beats in one frame still send a single
                // message.
                beat |= w.flag == 1;
            }
        }
        if (beat && mHandler != null) {
            mHandler.sendEmptyMessage(StaticSend.MSG_DATA_PULSE);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ECG samples are 8-bit (is128) or 12-bit around their mid value; pleth samples are 0..127.
        boolean ecg = StaticSend.isECGData;
        float max = ecg ? (StaticSend.is128 ? 256 : 4096) : 128;
        // dx spreads the 300 slots over the full width, so a partly filled window covers only the
        // left part of the view.
        float h = getHeight(), dx = getWidth() / (float) samples.length;
        float k = (ecg ? gain : 1) * h / max;
        synchronized (samples) {
            for (int i = 1; i < count; i++) {
                // The mid value maps to mid height. For 12-bit ECG with gain 2 and height 400, k
                // is about 0.195, so sample 2548 (500 above 2048) sits about 98 px above centre.
                canvas.drawLine((i - 1) * dx, h / 2 - (samples[i - 1] - max / 2) * k,
                        i * dx, h / 2 - (samples[i] - max / 2) * k, paint);
            }
        }
    }
}
