/*
 * List adapter for per-app network traffic: each row shows the app icon and name plus a
 * right-aligned line of upload, download and total figures, each led by a small icon. Calling
 * setSortMode stores a CompareMode and triggers notifyDataSetChanged, which sorts the backing list
 * in place with TrafficCompare before refreshing, so every later refresh also re-sorts.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.TrafficApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrafficAdapter extends ArrayAdapter<TrafficApp> {
	private LayoutInflater inflater = null;
	private List<TrafficApp> mData;

	public TrafficAdapter(Context context, List<TrafficApp> objects) {
		super(context,objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_app_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
			holder.name = (TextView) convertView.findViewById(R.id.txtAppName);
			holder.detail = (TextView) convertView.findViewById(R.id.txtAppDetail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindViewData(holder, position);
		return convertView;
	}

	private void bindViewData(ViewHolder holder, int position) {
		TrafficApp data = getItem(position);
		holder.name.setText(data.name);
		holder.icon.setImageBitmap(data.icon);
		
        holder.detail.setGravity(android.view.Gravity.RIGHT);
        holder.detail.setText(getDetail(data));
	}

	/**
	 * Each figure is led by a one-space SpannableString whose ImageSpan draws the up, down or
	 * total drawable in place of that space, giving icon, text, icon, text, icon, text.
	 */
	private SpannableStringBuilder getDetail(TrafficApp data) {
		SpannableStringBuilder span = new SpannableStringBuilder("");

		SpannableString s = new SpannableString(" ");
		s.setSpan(new ImageSpan(getContext(), R.drawable.up, ImageSpan.ALIGN_BOTTOM), 0, s.length(), 0);
		span.append(s);
		span.append(data.upString);

		s = new SpannableString(" ");
		s.setSpan(new ImageSpan(getContext(), R.drawable.down, ImageSpan.ALIGN_BOTTOM), 0, s.length(), 0);
		span.append(s);
		span.append(data.downString);

		s = new SpannableString(" ");
		s.setSpan(new ImageSpan(getContext(), R.drawable.total, ImageSpan.ALIGN_BOTTOM), 0, s.length(), 0);
		span.append(s);
		span.append(data.totalString);

		return span;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		TextView detail;
	}
	
	
	public static enum CompareMode
	{
		NAME, PACKAGE, DOWNLOAD, UPLOAD, TOTAL;

		/**
		 * Maps 0 to 4 onto the constants in declaration order, and any other value falls back to
		 * NAME.
		 */
		public static CompareMode getMode(int value)
		{
			CompareMode mode = NAME;
			switch(value)
			{
				case 0:
					mode = NAME;
					break;
				case 1:
					mode = PACKAGE;
					break;
				case 2:
					mode = DOWNLOAD;
					break;
				case 3:
					mode = UPLOAD;
					break;
				case 4:
					mode = TOTAL;
					break;
			}
			return mode;
		}
	}
	
	/**
	 * Null until setSortMode is called.
	 */
	private CompareMode sortMode;
	
	public void setSortMode(CompareMode mode)
	{
		this.sortMode = mode;
		this.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// With no mode set and two or more items, switching on the null mode throws inside
		// compare, so the catch leaves the list in its current order.
		try
		{
			Collections.sort(this.mData, new TrafficCompare(sortMode));
		}
		catch(Throwable ex)
		{
			// sorting is skipped if it fails
		}
		super.notifyDataSetChanged();
	}
	
	private class TrafficCompare implements Comparator<TrafficApp>
	{
		/**
		 * Fixed when the comparator is built, so one sort uses a single mode throughout.
		 */
		private CompareMode mode;
		public TrafficCompare(CompareMode mode)
		{
			this.mode = mode;
		}
		
		/**
		 * Text modes sort ascending by String.compareTo. The numeric modes sort descending, so
		 * with downloads of 10 and 3 the first call returns -1 and the 10 comes first.
		 */
		public int compare(TrafficApp object1, TrafficApp object2)
		{
			switch(mode)
			{
				case NAME:
					// Names and package names sort in alphabetical order.
					return object1.name.compareTo(object2.name);
				case PACKAGE:
					return object1.pkgName.compareTo(object2.pkgName);
				case DOWNLOAD:
					return (object1.download > object2.download)
						? -1
						: (object1.download == object2.download)
							? 0
							: 1;
				case UPLOAD:
					return (object1.upload > object2.upload)
						? -1
						: (object1.upload == object2.upload)
							? 0
							: 1;
				case TOTAL:
					return (object1.total > object2.total)
						? -1
						: (object1.total == object2.total)
							? 0
							: 1;
				default:
					return 0;
			}
		}
	}
}
