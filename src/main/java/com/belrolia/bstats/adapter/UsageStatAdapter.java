/*
 * Abstract list adapter for UsageStat rows: getView inflates or recycles an item_power_stat row,
 * caches its icon, two text views, summary and graph in a ViewHolder, then hands the holder and
 * the row's stat to the subclass's bindUsageStat. Subclasses use hideText1 and hideGraph to drop
 * the parts they do not show, and bindUsageStatDetails to fill the summary only when details are
 * on. Total, max and the details flag are plain settable state for them to read.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.view.GraphableButton;

import java.util.List;

public abstract class UsageStatAdapter extends ArrayAdapter<UsageStat> {

    private LayoutInflater mInflater;

    private List<UsageStat> mData;

    private double mTotalPower;

    /**
     * Starts at 1, not 0, until setMax is called.
     */
    private double mMaxPower = 1;

    private boolean mShowDetails;
    public UsageStatAdapter(Context context, List<UsageStat> data) {
		super(context,data);
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_power_stat, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            holder.title = (TextView) convertView.findViewById(android.R.id.title);
            holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
            holder.graph = (GraphableButton) convertView.findViewById(R.id.usage_graph);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UsageStat usageStat = mData.get(position);
        bindUsageStat(holder, usageStat);

        return convertView;
    }

    protected void hideText1(ViewHolder holder) {
        holder.text1.setVisibility(View.GONE);
    }

    protected void hideGraph(ViewHolder holder) {
        holder.graph.setVisibility(View.GONE);
    }

    /**
     * Called for every row, new or recycled, so anything it leaves unset keeps what an earlier row
     * put there.
     */
    protected abstract void bindUsageStat(ViewHolder holder, UsageStat usageStat);

    /**
     * When details are off, the summary is left as it is, not cleared.
     */
    protected void bindUsageStatDetails(ViewHolder holder, UsageStat usageStat) {

        if (isShowDetails()) {
            holder.summary.setText(usageStat.getSummaryStr());
        }
    }

    public double getTotal() {
        return mTotalPower;
    }

    public void setTotal(double total) {
        mTotalPower = total;
    }

    public double getMax() {
        return mMaxPower;
    }

    public void setMax(double max) {
        mMaxPower = max;
    }

    public void setShowDetails(boolean showDetails) {
        mShowDetails = showDetails;
    }

    public boolean isShowDetails() {
        return mShowDetails;
    }

    static class ViewHolder {
        ImageView icon;
        TextView text1;
        TextView title;
        TextView summary;
        GraphableButton graph;
    }

}
