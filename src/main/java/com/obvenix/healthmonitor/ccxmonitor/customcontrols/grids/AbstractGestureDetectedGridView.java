/*
 * A GridView that turns horizontal flings into month changes on the calendar that owns its
 * Context. Every constructor runs init, which loads slide animations and builds a GestureDetector.
 * onInterceptTouchEvent passes each event to the detector, and once a finger has moved more than
 * SWIPE_MIN_DISTANCE from where it went down, it claims the rest of the gesture so child cells
 * stop receiving it. The detector's onFling sorts the swipe by direction and, for left or right,
 * calls setMonthView, which this class leaves empty. The Context must implement iCalendar, or the
 * cast in onFling throws ClassCastException.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.iCalendar;

public class AbstractGestureDetectedGridView extends GridView {
	private GestureDetector gDetector;
	/**
	 * Set once a move passes SWIPE_MIN_DISTANCE on either axis; while set, every further move is
	 * intercepted. It is cleared on UP or CANCEL.
	 */
	private boolean flingConfirmed = false;
	private float mTouchX;
	private float mTouchY;
	/**
	 * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
	 * them; vertical travel above SWIPE_MAX_OFF_PATH selects the vertical branch of onFling.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public Context mContext;
	Animation slide_in_left, slide_out_right,slide_in_right,slide_out_left;

	public AbstractGestureDetectedGridView(Context context) {
		super(context);
		this.init(context);
		// mContext is assigned after init, which is enough because init only stores the listener
		// and onFling reads mContext later, at gesture time.
		mContext = context;
	}	
	
	
	public AbstractGestureDetectedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
		mContext = context;
	}

	public AbstractGestureDetectedGridView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.init(context);
		mContext = context;
	}

	public AbstractGestureDetectedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
		mContext = context;
	}

	private void init(final Context context) {
		
       slide_in_left = AnimationUtils.loadAnimation(context,
                android.R.anim.slide_in_left);
       slide_out_right = AnimationUtils.loadAnimation(context,
               android.R.anim.slide_out_right);
       slide_in_right = AnimationUtils.loadAnimation(context,
               android.R.anim.slide_out_right);
       slide_out_left = AnimationUtils.loadAnimation(context,
               android.R.anim.slide_in_left);
       
		gDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			
			
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// The adapter position under the fling's starting point, or INVALID_POSITION if
				// there is none; it is used only in the toasts.
				int index = pointToPosition(Math.round(e1.getX()),
						Math.round(e1.getY()));

				// For example, 300 px down and 100 px across at velocityY 500 reaches the
				// top/bottom checks and shows bottom, while 300 px across rejects the fling as
				// diagonal.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					if ((Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
							|| (Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY)) {
						return false;
					} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
						Toast.makeText(context, "top at index " + index,
								Toast.LENGTH_SHORT).show();
					} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
						Toast.makeText(context, "bottom at index " + index,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// A right-to-left move of more than 120 px counts as left and asks for the
					// previous month (0), and a left-to-right move asks for the next (1); for
					// example, x from 400 to 250 at velocityX -800 gives left.
					if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
						return false;
					} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
						Toast.makeText(context, "left at index " + index,
								Toast.LENGTH_SHORT).show();
						setMonthView((iCalendar)mContext, 0);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						Toast.makeText(context, "right at index " + index,
								Toast.LENGTH_SHORT).show();
						setMonthView((iCalendar)mContext, 1);
					}
				}
				
				// Returns true even when neither distance check passed, so any fling that clears
				// the early filters counts as consumed.
				return true;
			}
		});
	}

	public void setMonthView(iCalendar c, int direction) {
		// Overridden in subclasses
	}
	
	public void setDayHealthData(iCalendar c, Object healthData) {
		// Overridden in subclasses
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		final int action = event.getActionMasked();

		// The detector also sees DOWN here, which it needs to measure the flings that later arrive
		// through onTouchEvent.
		gDetector.onTouchEvent(event);

		// Always handle the case of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			// Release the scroll.
			flingConfirmed = false;

			return super.onInterceptTouchEvent(event);
		}

		// DOWN records the anchor point; each later move is measured against it per axis, as
		// straight-line distance rather than along the path.
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchX = event.getX();
			mTouchY = event.getY();
		} else {
			if (flingConfirmed) {
				return true;
			}
			float dX = Math.abs(event.getX() - mTouchX);
			float dY = Math.abs(event.getY() - mTouchY);
			// Returning true makes this grid take the gesture: children receive CANCEL, and the
			// rest of the events go to onTouchEvent.
			if (dX > SWIPE_MIN_DISTANCE || dY > SWIPE_MIN_DISTANCE) {
				flingConfirmed = true;
				return true;
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reaching the grid itself go only to the detector, so the GridView's own
		// scrolling and item clicks are not run from here.
		return gDetector.onTouchEvent(event);
	}
}
