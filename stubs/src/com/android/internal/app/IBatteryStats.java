/*
 * Compile-time stand-in for the Android 4 battery-statistics service interface that
 * util/BatteryStatUtil calls: only lets it compile; every body throws.
 */
package com.android.internal.app;

import android.os.IBinder;
import android.os.RemoteException;

public interface IBatteryStats {

    byte[] getStatistics() throws RemoteException;

    abstract class Stub implements IBatteryStats {
        public static IBatteryStats asInterface(IBinder obj) { throw new RuntimeException("Stub!"); }
    }
}
