/*
 * Each frame on the DrawLoopView thread keeps only the newest pleth sample from the shared list
 * and discards the rest. onDraw then fills a cyan bar up to that level.
 */
package com.obvenix.healthmonitor.ccxmonitor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.StaticSend;

/**
 * The SpO2 pulse bar: its height follows the latest pleth sample (0..127) from StaticSend.SPOWAVE.
 */
public class DrawPC300SPO2Rect extends DrawLoopView {
    /**
     * volatile, because takeData writes it on the loop thread and onDraw reads it on the UI
     * thread.
     */
    private volatile int level = 0;
    private final Paint paint = new Paint();

    public DrawPC300SPO2Rect(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.CYAN);
    }

    @Override
    protected boolean takeData() {
        // Locks the shared list itself, the same lock other users of SPOWAVE must hold while
        // changing it.
        synchronized (StaticSend.SPOWAVE) {
            if (StaticSend.SPOWAVE.isEmpty()) {
                return false;
            }
            level = StaticSend.SPOWAVE.get(StaticSend.SPOWAVE.size() - 1).data;
            StaticSend.SPOWAVE.clear();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Level 127 fills the view, 0 leaves it empty, and 64 fills about half.
        canvas.drawRect(0, getHeight() * (1 - level / 127f), getWidth(), getHeight(), paint);
    }
}
