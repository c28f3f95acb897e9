/*
 * Compile-time stand-in for the Android 4 battery-statistics API (see android/os/BatteryStats.java
 * beside it in stubs/): only lets util/BatteryStatUtil compile; every body throws.
 */
package com.android.internal.os;

import android.os.BatteryStats;
import android.os.Parcelable;

public final class BatteryStatsImpl extends BatteryStats {

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = null;

    public void distributeWorkLocked(int which) { throw new RuntimeException("Stub!"); }
}
