/*
 * Shows a changeable list of strings, one inflated row per string, writing each string into the
 * row's title TextView. The row layout and the title view id come from the constructor and are
 * reused for every holder. add and remove change the backing list, then send the matching
 * single-row insert or remove notification.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubsectionedAdapter extends RecyclerView.Adapter<SubsectionedAdapter.SubsectionedRecyclerViewHolder> {

    /**
     * Finds the title view once, when the holder is created, so binding only sets text.
     */
    public static class SubsectionedRecyclerViewHolder extends RecyclerView.ViewHolder {
        public int titleTextResId;
        public TextView title;

        public SubsectionedRecyclerViewHolder(View v, int pTitleTextResId) {
            super(v);

            titleTextResId = pTitleTextResId;

            title = v.findViewById(titleTextResId);
        }

    }
    private final Context mContext;
    private int viewLayoutResId;
    private int titleTextResId;
    private List<String> mData;
    public void add(String s,int position) {
        // -1 means append: with three items, add(s, -1) inserts at 3. Any other value goes
        // straight to ArrayList.add, which throws if it is negative or above the size.
        position = position == -1 ? getItemCount() : position;
        mData.add(position, s);
        notifyItemInserted(position);
    }
    public void remove(int position){
        // Positions at or past the end are ignored and send no notification.
        if(position < getItemCount() ){
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    public SubsectionedAdapter(Context context, int pviewLayoutResId, int ptitleTextResId, String[] pdata) {
        mContext = context;
        this.viewLayoutResId = pviewLayoutResId;
        this.titleTextResId = ptitleTextResId;
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let add and
        // remove work; null data gives an empty list.
        if (pdata != null)
            mData = new ArrayList<String>(Arrays.asList(pdata));
        else
            mData = new ArrayList<String>();
    }


    @Override
    public SubsectionedRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(mContext).inflate(viewLayoutResId, parent, false);

        SubsectionedRecyclerViewHolder vh = new SubsectionedRecyclerViewHolder(v, titleTextResId);
        return vh;
    }


    @Override
    public void onBindViewHolder(SubsectionedRecyclerViewHolder holder, final int position) {
        holder.title.setText(mData.get(position));

        // show the item position when the title is clicked
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the position captured when this row was bound, which can differ from its
                // current one after rows above it are added or removed.
                Toast.makeText(mContext, "Position =" + position, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

}
