package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.view.View;

/**
 * A utility for holding list item elements. The creation of item holder
 * views should be created much more easily following this model.
 * This simple template is easy to work with but can be improved depending on needs.
 * @param <T> The type of the item.
 */
public abstract class ItemViewHolder <T> extends ViewHolder {

	/**
	 * The item.
	 */
	private T mItem;
	
	
	/**
	 * The listener.
	 */
	private Object mListener;
	
	
	/***
	 * Creates the item view holder.
	 * @param itemView The item view.
	 */
	public ItemViewHolder(final View itemView) {
		// The item stays null until setItem is called.
		super(itemView);
	}


	/***
	 * Creates the item view holder.
	 * @param itemView The item view.
	 * @param item The item.
	 */
	public ItemViewHolder(final View itemView, T item) {
		super(itemView);
		setItem(item);
	}


	/***
	 * Invoked when the values of the item view are set.
	 * @param item The item.
	 * @param position The positional specifics of this holder.
	 */
	public abstract void onSetValues(T item, PositionInfo position);
	
	
	/***
	 * Gets the item.
	 * @return The item.
	 */
	public T getItem() {
		return mItem;
	}
	
	
	/***
	 * Sets the item of the holder.
	 * @param item The item to set.
	 */
	public void setItem(T item) {
		mItem = item;
	}
	
	
	/***
	 * Invoked when the listeners are attached to the item views.
	 */
	public void onSetListeners() {}
	

	/***
	 * Gets the listener attached to the items.
	 * @return The item view listener.
	 */
	public Object getListener() {
		return mListener;
	}
	
	
	/***
	 * Gets the listener attached to the items.
	 * @return The item view listener.
	 */
	public <P> P getListener(Class <P> clazz) {
		// A null listener gives null for any class. A listener that is not a P throws
		// ClassCastException.
		return mListener != null ? clazz.cast(mListener) : null;
	}
	
	
	/***
	 * Sets the listener of the items. Can obtain using {@link #getListener()}.
	 * Convenient for using anonymous inner declarations of click listeners
	 * to handle click events easily from nested collections. 
	 * @param listener The listener to set.
	 */
	protected void setListener(Object listener) {
		// Kept as Object so any listener interface fits. getListener(Class) reads it back typed.
		mListener = listener;
	}
}
