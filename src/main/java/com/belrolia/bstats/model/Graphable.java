package com.belrolia.bstats.model;

import android.content.Context;

/**
 * An entry that a list can draw as bars. The natural order puts the largest sort value first.
 */
public abstract class Graphable implements Comparable<Graphable> {

	protected Context mContext;

	protected String mName;

	public abstract String getLabel();

	public abstract double getSortValue();

	public abstract double[] getValues();

	public abstract double getMaxValue();

	public abstract void getInfo(StringBuilder info);

	@Override
	public int compareTo(Graphable other) {
		return Double.compare(other.getSortValue(), getSortValue());
	}
}
