/*
 * Compile-time stand-in for the Android 4 power profile that util/BatteryStatUtil reads: only lets
 * it compile; at run time the platform's own class loads first.
 */
package com.android.internal.os;

import android.content.Context;

public class PowerProfile {

    public PowerProfile(Context context) { throw new RuntimeException("Stub!"); }
    public int getNumSpeedSteps() { throw new RuntimeException("Stub!"); }
    public double getAveragePower(String type) { throw new RuntimeException("Stub!"); }
    public double getAveragePower(String type, int level) { throw new RuntimeException("Stub!"); }
}
