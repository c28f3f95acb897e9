/*
 * Holds a set of values and their maximum and paints them as horizontal bars; setValues replaces
 * both and asks for a redraw, and onDraw reads them back.
 */
package com.belrolia.bstats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belrolia.bstats.R;

/**
 * Draws each value as a bar across the width, in proportion to max, one over another.
 */
public class GraphableButton extends View {

	/**
	 * Two colors alternate by index, so a third value reuses the first paint.
	 */
	private final Paint[] mPaints = new Paint[2];

	private double[] mValues;

	private double mMax;

	public GraphableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] colors = { R.color.graph_bar, R.color.graph_bar_2 };
		for (int i = 0; i < mPaints.length; i++) {
			mPaints[i] = new Paint();
			mPaints[i].setColor(context.getResources().getColor(colors[i]));
		}
	}

	public void setValues(double[] values, double max) {
		mValues = values;
		mMax = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn without values or with a max of 0 or below, so the division below never
		// sees a zero max.
		if (mValues == null || mMax <= 0) {
			return;
		}
		for (int i = 0; i < mValues.length; i++) {
			// Clamped at 1: with max 4, a value of 6 fills the whole width instead of running past
			// it.
			float width = (float) (getWidth() * Math.min(1, mValues[i] / mMax));
			canvas.drawRect(0, 0, width, getHeight(), mPaints[i % mPaints.length]);
		}
	}
}
