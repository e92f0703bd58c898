/*
 * A GridView that, once setExpanded(true) is called, measures against the largest height a
 * MeasureSpec can carry so that every row is laid out, then stores that height in its layout
 * params; when not expanded, it measures as a normal GridView.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CcxExpandableHeightGridView extends GridView {

    private boolean expanded = false;

    public CcxExpandableHeightGridView(Context context) {
        super(context);
    }

    public CcxExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CcxExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);


            // Writing the measured height into the layout params makes the parent give the grid
            // its full content height instead of a scrolling window.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Changing the flag does not request a layout; the new value takes effect on the next measure
     * pass.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

}
