/*
 * Supplies RecyclerView rows built from DashboardRowEntity values. onCreateViewHolder inflates
 * card_view_row, DataObjectHolder looks up its five child views once, and onBindViewHolder copies
 * the entity at each position into them. updateItem, addItem and deleteItem change the backing
 * list and then send the matching notify call, so only that row is redrawn. Row taps go through
 * one static MyClickListener shared by every instance of the adapter, so it must be set before the
 * first tap.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.entity.DashboardRowEntity;

import java.util.ArrayList;

public class MemberDashboardRecyclerViewAdapter extends
		RecyclerView.Adapter<MemberDashboardRecyclerViewAdapter.DataObjectHolder> {
	private static final String TAG = "MmbrDshbrdRecylrVwAdptr";
	/**
	 * The list-taking constructor stores the caller's list itself, so changes made through
	 * addItem, updateItem and deleteItem are visible to the caller's list too.
	 */
	private ArrayList<DashboardRowEntity> mDataset = new ArrayList<DashboardRowEntity>();
	/**
	 * Static, so calling setOnItemClickListener on any adapter replaces the listener for all of
	 * them.
	 */
	private static MyClickListener myClickListener;

	public static class DataObjectHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {
		TextView label;
		TextView dateTime;
		TextView additionalInfo;
		TextView labelUom;
		ImageView icon;

		public DataObjectHolder(View itemView) {
			super(itemView);

			label = (TextView) itemView.findViewById(R.id.recordValue);
			dateTime = (TextView) itemView.findViewById(R.id.recordDateTime);
			additionalInfo = (TextView) itemView
					.findViewById(R.id.recordAdditionalValues);
			labelUom = (TextView) itemView.findViewById(R.id.recordUOM);
			icon = (ImageView) itemView.findViewById(R.id.rowicon);

			Log.i(TAG, "Adding Listener");

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getPosition gives the holder's position at the moment of the tap, so the index stays
			// correct after earlier rows are inserted or removed.
			myClickListener.onItemClick(getPosition(), v);

		}

	}

	public void setOnItemClickListener(MyClickListener myClickListener) {
		MemberDashboardRecyclerViewAdapter.myClickListener = myClickListener;
	}

	public MemberDashboardRecyclerViewAdapter(ArrayList<DashboardRowEntity> myDataset) {
		mDataset = myDataset;
	}

	public MemberDashboardRecyclerViewAdapter(){
		
	}
	
	@Override
	public MemberDashboardRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		// create a new view
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.card_view_row, parent, false);

		MemberDashboardRecyclerViewAdapter.DataObjectHolder dataObjectHolder = new MemberDashboardRecyclerViewAdapter.DataObjectHolder(
				view);
		return dataObjectHolder;
	}

	@Override
	public void onBindViewHolder(DataObjectHolder holder, int position) {

		holder.label.setText(mDataset.get(position).getLabelText());
		holder.dateTime.setText(mDataset.get(position).getDateTime());
		holder.additionalInfo.setText(mDataset.get(position)
				.getAdditionalInfo());
		holder.labelUom.setText(mDataset.get(position).getLabelUomText());
		holder.icon.setImageResource(mDataset.get(position)
				.getIconResource());
	}

	/**
	 * position must be within 0 to size()-1 here and in deleteItem, while addItem also accepts
	 * size(); for example addItem(obj, getItemCount()) appends a row at the end.
	 */
	public void updateItem(DashboardRowEntity obj, int position) {
		mDataset.set(position, obj);
		notifyItemChanged(position);

	}

	public void addItem(DashboardRowEntity obj, int index) {
		mDataset.add(index, obj);
		notifyItemInserted(index);
	}

	public void deleteItem(int index) {
		mDataset.remove(index);
		notifyItemRemoved(index);
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	public interface MyClickListener {
		public void onItemClick(int position, View v);
	}
}
