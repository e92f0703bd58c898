/*
 * Sits between a RecyclerView and a base adapter, mapping each combined position either to a
 * header or to a base position. setSections sorts the headers by the base item they precede and
 * records each header's place in the combined list. sectionAt and basePosition then translate
 * positions by scanning that array, so the total count is the base count plus the header count.
 * View type 0 is kept for headers, and base view types are shifted up by one to stay apart from
 * it. Every change in the base adapter is passed on as a full refresh.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and inserts a header row (sectionLayoutResId, the title in
 * sectionTitleTextViewResId) before the first item of each section.
 */
public class SubsectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int SECTION_TYPE = 0;

    public static class Section {
        int firstPosition;
        /**
         * The header's position in the combined list, written by setSections.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater mInflater;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public SubsectionedRecyclerViewAdapter(Context context, int sectionLayoutResId, int sectionTitleTextViewResId,
                                           RecyclerView.Adapter baseAdapter) {
        mInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionLayoutResId;
        mTextResourceId = sectionTitleTextViewResId;
        mBaseAdapter = baseAdapter;
        // Changed ranges are not translated into combined positions; each base change becomes a
        // full refresh instead.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void setSections(Section[] sections) {
        // The clone keeps sorting from reordering the caller's array, but the Section objects are
        // shared and get their sectionedPosition written.
        mSections = sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition - b.firstPosition;
            }
        });
        for (int i = 0; i < mSections.length; i++) {
            // Each earlier header pushes this one down by one: headers before base items 0 and 3
            // land at combined positions 0 and 4.
            mSections[i].sectionedPosition = mSections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section sectionAt(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    private int basePosition(int position) {
        int offset = 0;
        for (Section section : mSections) {
            // Counts the headers above position: with headers at 0 and 4, combined position 5 has
            // two above it and maps to base position 3.
            if (section.sectionedPosition < position) {
                offset++;
            }
        }
        return position - offset;
    }

    @Override
    public int getItemViewType(int position) {
        // The +1 keeps base view type 0 apart from SECTION_TYPE; onCreateViewHolder subtracts it
        // again.
        return sectionAt(position) != null ? SECTION_TYPE : mBaseAdapter.getItemViewType(basePosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(mInflater.inflate(mSectionResourceId, parent, false)) {
            };
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((TextView) holder.itemView.findViewById(mTextResourceId)).setText(section.title);
        } else {
            // The base adapter binds a holder it created itself, with the position shifted back to
            // its own numbering.
            mBaseAdapter.onBindViewHolder(holder, basePosition(position));
        }
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.length;
    }
}
