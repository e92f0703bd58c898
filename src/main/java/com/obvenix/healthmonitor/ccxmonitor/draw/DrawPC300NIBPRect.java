/*
 * setNIBP stores a value and whether it is a result, then requests a redraw, which it may do from
 * any thread. onDraw fills a bar from the bottom whose height and colour follow from those two
 * fields.
 */
package com.obvenix.healthmonitor.ccxmonitor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The blood pressure bar: the cuff pressure while measuring (0..300 mmHg), or the result grade
 * 1..6 (AnalyseData.getGrade) as a bar coloured green, yellow, orange or red.
 */
public class DrawPC300NIBPRect extends View {
    private static final int[] GRADE_COLORS = {Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW,
            Color.rgb(255, 140, 0), Color.RED};
    private int value = 0;
    private boolean isResult = false;
    private final Paint paint = new Paint();

    public DrawPC300NIBPRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNIBP(int value, boolean isResult) {
        this.value = value;
        this.isResult = isResult;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float part;
        // A result of grade 3 draws a yellow bar half the view high (3/6); a result outside 1..6
        // falls through to the pressure branch.
        if (isResult && value >= 1 && value <= 6) {
            paint.setColor(GRADE_COLORS[value - 1]);
            part = value / 6f;
        } else {
            paint.setColor(Color.WHITE);
            // Pressure is drawn white: 150 mmHg fills half the view, and anything above 300 fills
            // all of it.
            part = Math.min(value, 300) / 300f;
        }
        // The top edge is height times (1 - part), so part 1 reaches the top of the view.
        canvas.drawRect(0, getHeight() * (1 - part), getWidth(), getHeight(), paint);
    }
}
