package com.belrolia.bstats.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: rows over a list that the subclass may reorder in place.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

	private final Context mContext;

	private final List<T> mObjects;

	public ArrayAdapter(Context context, List<T> objects) {
		mContext = context;
		mObjects = objects;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
