/*
 * List adapter that shows each MiscUsage as a row with its label and a GraphableButton, reusing
 * row views through a tagged ViewHolder.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.view.GraphableButton;

import java.util.List;

public class MiscUsageAdapter extends ArrayAdapter<MiscUsage> {

	private LayoutInflater mInflater;

	private List<MiscUsage> mData;

	/**
	 * One scale shared by every row's graph. It is 0 until setMaxValue is called, and rows bound
	 * earlier keep the old value until they are bound again.
	 */
	private double mMaxValue;
	public MiscUsageAdapter(Context context, List<MiscUsage> data) {
		super(context,data);
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_misc_usage, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(android.R.id.title);
			holder.graph = (GraphableButton) convertView.findViewById(R.id.graph);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the view lookups are not repeated.
			holder = (ViewHolder) convertView.getTag();
		}

		MiscUsage usage = mData.get(position);
		holder.title.setText(usage.getLabel());
		holder.graph.setValues(usage.getValues(), mMaxValue);

		return convertView;
	}
	
	public void setMaxValue(double maxValue) {
		mMaxValue = maxValue;
	}

	static class ViewHolder {
		TextView title;
		GraphableButton graph;
	}

}
