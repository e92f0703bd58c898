package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A conveniance implementation of the {@link BaseEasyRecyclerAdapter} class.
 * <p>The adapter is wrapped around a basic list of items and automatically create
 * view holders with a given template using hooks.</p> 
 * @param <T> Type of the list items.
 */
public class EasyRecyclerAdapter <T> extends BaseEasyRecyclerAdapter <T> {
	
	/**
	 * The list of items.
	 */
	private List <T> mListItems;
	
	
 	/***
 	 * Creates the adapter with a list of items.
 	 * @param context The context.
 	 * @param itemViewHolderClass The item view hoder type.
 	 * @param listItems The list of items.
 	 */
 	public EasyRecyclerAdapter(
 			Context context,
 			Class <? extends ItemViewHolder> itemViewHolderClass,
 			List <T> listItems) {
 		
 		super(context, itemViewHolderClass);
 		// setItems calls notifyDataSetChanged during construction. The list passed in is kept, not
 		// copied.
 		setItems(listItems);
 	}

	
 	/***
 	 * Creates the adapter with no items. Use {@link #setItems(List)} 
 	 * to set the content of the adapter.
 	 * @param context The context.
 	 * @param itemViewHolderClass The item view hoder type.
 	 */
 	public EasyRecyclerAdapter(
 			Context context,
 			Class <? extends ItemViewHolder> itemViewHolderClass) {
 		
 		super(context, itemViewHolderClass);
 		mListItems = new ArrayList <T> ();
 	}


	/***
	 * Creates the adapter with a list of items.
	 * @param context The context.
	 * @param itemViewHolderClass The item view holder type.
	 * @param listItems The list of items.
	 * @param listener The listener to set for the newly created item view holders.
	 */
	public EasyRecyclerAdapter(
 			Context context,
 			Class <? extends ItemViewHolder> itemViewHolderClass,
 			List <T> listItems,
 			Object listener) {
 		
 		super(context, itemViewHolderClass, listener);
 		setItems(listItems);
 	}
 	
 	
 	/***
 	 * Creates the adapter with no items. Use {@link #setItems(List)} 
 	 * to set the content of the adapter.
 	 * @param context The context.
 	 * @param itemViewHolderClass The item view hoder type.
 	 * @param listener The listener to set for the newly created item view holders.
 	 */
 	public EasyRecyclerAdapter(
 			Context context,
 			Class <? extends ItemViewHolder> itemViewHolderClass,
 			Object listener) {
 		
 		super(context, itemViewHolderClass, listener);
 		mListItems = new ArrayList <T> ();
 	}


	/***
	 * Sets the items for this adapter.
	 * @param listItems The items.
	 */
	public void setItems(final List <T> listItems) {
		// The caller's list is kept, not copied. Later changes made directly to it reach the
		// screen only after a notify call.
		mListItems = listItems;
		notifyDataSetChanged();
	}
	
	
	/***
	 * Sets the items for this adapter without notifying of changes in the UI.
	 * @param listItems The items.
	 */
	public void setItemsWithoutNotifying(final List <T> listItems) {
		// The caller must call a notify method itself before the view shows the new items.
		mListItems = listItems;
	}
	
	
	/***
	 * Gets the items.
	 * @return The items.
	 */
	public List <T> getItems() {
		return mListItems;
	}


	/***
	 * Appends an item to the end of the adapter list.
	 * @param item The item.
	 */
	public void addItem(final T item) {
		mListItems.add(item);
		notifyItemInserted(mListItems.size() - 1);
	}
	

	/***
	 * Removes the item from the list.
	 * @param item The item.
	 * @return True on success, false otherwise.
	 */
	public boolean removeItem(final T item) {
		// Only the first equal item is removed, and only its position is reported.
		int index = mListItems.indexOf(item);
		if (index < 0) {
			return false;
		}
		
		mListItems.remove(index);
		notifyItemRemoved(index);
		return true;
	}
	

	/***
	 * Adds a collection of items to the adapter.
	 * @param items The items.
	 * @return True on success, false otherwise.
	 */
	public boolean addItems(final Collection <T> items) {
		// An empty collection returns false without any notification.
		if (items.isEmpty()) {
			return false;
		}
		// The start is read before addAll. With 5 items and 3 added, the range reported is start
		// 5, count 3.
		int positionStart = getItemCount();
		if (mListItems.addAll(items)) {
			notifyItemRangeInserted(positionStart, items.size());
			return true;
		}
		return false;
	}
	
	
	/***
	 * Removes a collection of items from the adapter.
	 * @param items The items.
	 * @return True on success, false otherwise.
	 */
	public boolean removeItems(final Collection <? extends T> items) {
		// removeAll drops every equal occurrence, possibly at scattered positions. That is why the
		// whole set is refreshed instead of a range.
		if (mListItems.removeAll(items)) {
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
	

	@Override
	public T getItem(int position) {
		// Positions at or past the end give null instead of throwing. A negative position still
		// throws from List.get.
		return position < mListItems.size() ? mListItems.get(position) : null;
	}
	
	@Override
	public int getItemCount() {
		return mListItems.size();
	}

}
