/*
 * Sorts apps by mUsageBattery in descending order: swapping the arguments to Float.compare puts
 * larger shares first.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.cloud.App;

import java.util.Comparator;

/**
 * Highest battery use first.
 */
public class AppUsageComparator implements Comparator<App> {

	@Override
	public int compare(App lhs, App rhs) {
		return Float.compare(rhs.mUsageBattery, lhs.mUsageBattery);
	}
}
