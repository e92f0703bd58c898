package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

/**
 * Provides a way to gather information of item position.
 */
public class PositionInfo {
	
	/**
	 * The position.
	 */
	private int mPosition;
	
	
	/**
	 * If this position is the first in the list.
	 */
	private boolean mFirst;
	
	
	/**
	 * If this position is the last in the list.
	 */
	private boolean mLast;

	
	/**
	 * Creates the position info.
	 */
	public PositionInfo() { }
	
	
	/**
	 * Creates the position info.
	 * @param position The position.
	 * @param first True if first, false otherwise.
	 * @param last True if last, false otherwise.
	 */
	public PositionInfo(int position, boolean first, boolean last) {
		// Each value is stored independently. Nothing checks first and last against the position,
		// and both are true for a one-item list.
		setPosition(position);
		setFirst(first);
		setLast(last);
	}
	
	
	/**
	 * Gets the position.
	 * @return The item posiiton.
	 */
	public int getPosition() {
		// With the no-argument constructor this is 0 and both flags are false until the setters
		// run.
		return mPosition;
	}
	
	
	/**
	 * Tests if the position is first.
	 * @return True if the position is first, false otherwise.
	 */
	public boolean isFirst() {
		return mFirst;
	}
	
	/**
	 * Tests if the position is last.
	 * @return True if the position is last, false otherwise.
	 */
	public boolean isLast() {
		return mLast;
	}
	
	
	/**
	 * Sets the position of the item.
	 * @param position The position.
	 */
	public void setPosition(int position) {
		mPosition = position;
	}
	
	
	/**
	 * Sets the first item state of the position.
	 * @param first True if first, false otherwise.
	 */
	public void setFirst(boolean first) {
		mFirst = first;
	}
	
	
	/**
	 * Sets the last item state of the position.
	 * @param last If the position is last.
	 */
	public void setLast(boolean last) {
		mLast = last;
	}

}
