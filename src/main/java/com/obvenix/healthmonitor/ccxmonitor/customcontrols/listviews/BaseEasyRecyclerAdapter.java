/*
 * Builds rows by reflection. The holder class given at construction names its layout through
 * ClassAnnotationParser. That layout is inflated without attaching it to the parent, and the
 * class's public (View) constructor builds the holder. Subclasses supply only getItem and
 * getItemCount. Binding hands each holder its item and flags for its position.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations.ClassAnnotationParser;

/**
 * A RecyclerView adapter whose rows are ItemViewHolder subclasses: each is built from the layout of
 * its @LayoutId through its (View) constructor, then given the listener.
 * @param <T> Type of the list items.
 */
public abstract class BaseEasyRecyclerAdapter<T> extends RecyclerView.Adapter<BaseEasyRecyclerAdapter.RecyclerViewHolder> {

    /**
     * The RecyclerView side of an ItemViewHolder (which is not a RecyclerView.ViewHolder itself).
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        final ItemViewHolder itemViewHolder;

        RecyclerViewHolder(ItemViewHolder itemViewHolder) {
            super(itemViewHolder.getView());
            this.itemViewHolder = itemViewHolder;
        }
    }

    private final LayoutInflater mInflater;
    private final Class<? extends ItemViewHolder> mItemViewHolderClass;
    private final Object mListener;

    public BaseEasyRecyclerAdapter(Context context, Class<? extends ItemViewHolder> itemViewHolderClass) {
        this(context, itemViewHolderClass, null);
    }

    public BaseEasyRecyclerAdapter(Context context, Class<? extends ItemViewHolder> itemViewHolderClass, Object listener) {
        mInflater = LayoutInflater.from(context);
        mItemViewHolderClass = itemViewHolderClass;
        mListener = listener;
    }

    public abstract T getItem(int position);

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(ClassAnnotationParser.getLayoutId(mItemViewHolderClass), parent, false);
        ItemViewHolder holder;
        try {
            // getConstructor finds only a public constructor whose single parameter is View; if it
            // is absent or throws, a RuntimeException names the class.
            holder = mItemViewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + mItemViewHolderClass.getName(), e);
        }
        // The listener is stored before onSetListeners so the holder can wire its views to it; it
        // is null when the two-argument constructor was used.
        holder.setListener(mListener);
        holder.onSetListeners();
        return new RecyclerViewHolder(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Unchecked: the holder's item type is assumed to be T.
        ItemViewHolder<T> itemViewHolder = holder.itemViewHolder;
        T item = getItem(position);
        itemViewHolder.setItem(item);
        // With 3 items, position 0 gives (0, true, false) and position 2 gives (2, false, true); a
        // single item is both first and last.
        itemViewHolder.onSetValues(item, new PositionInfo(position, position == 0, position == getItemCount() - 1));
    }
}
