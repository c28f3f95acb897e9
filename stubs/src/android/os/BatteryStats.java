/*
 * Compile-time stand-in for the Android 4 battery-statistics API that util/BatteryStatUtil reads.
 * The platform that hosts this build (android-all 15) has none of these members, and at run time
 * the platform's own android.os classes load first, so this file only lets the code compile: every
 * body throws, as an SDK stub jar does.
 */
package android.os;

import android.util.SparseArray;

import java.util.Map;

public abstract class BatteryStats {

    public static final int WAKE_TYPE_PARTIAL = 0;
    public static final int WAKE_TYPE_FULL = 1;
    public static final int WAKE_TYPE_WINDOW = 2;

    /**
     * The platform's BatteryStats declares these methods abstract, for its implementation to fill
     * in; the concrete bodies here only throw.
     */
    public SparseArray<? extends Uid> getUidStats() { throw new RuntimeException("Stub!"); }
    public long computeBatteryRealtime(long curTime, int which) { throw new RuntimeException("Stub!"); }
    public long computeBatteryUptime(long curTime, int which) { throw new RuntimeException("Stub!"); }
    public long getBatteryRealtime(long curTime) { throw new RuntimeException("Stub!"); }
    public long getScreenOnTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getPhoneOnTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getPhoneSignalScanningTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getWifiOnTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getWifiRunningTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getGlobalWifiRunningTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public long getBluetoothOnTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    public int getBluetoothPingCount() { throw new RuntimeException("Stub!"); }
    public long getMobileTcpBytesReceived(int which) { throw new RuntimeException("Stub!"); }
    public long getMobileTcpBytesSent(int which) { throw new RuntimeException("Stub!"); }
    public long getTotalTcpBytesReceived(int which) { throw new RuntimeException("Stub!"); }
    public long getTotalTcpBytesSent(int which) { throw new RuntimeException("Stub!"); }
    public long getRadioDataUptime() { throw new RuntimeException("Stub!"); }
    public boolean startIteratingHistoryLocked() { throw new RuntimeException("Stub!"); }
    public boolean getNextHistoryLocked(HistoryItem out) { throw new RuntimeException("Stub!"); }

    /**
     * Only the battery fields are declared here. The platform's HistoryItem holds more than this,
     * such as a command byte and state flags.
     */
    public static final class HistoryItem {
        public long time;
        public byte batteryLevel;
        public byte batteryStatus;
        public byte batteryHealth;
        public byte batteryPlugType;
        public char batteryTemperature;
        public char batteryVoltage;
    }

    public static abstract class Timer {
        public long getTotalTimeLocked(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }
    }

    public static abstract class Uid {
        public int getUid() { throw new RuntimeException("Stub!"); }
        public Map<String, ? extends Wakelock> getWakelockStats() { throw new RuntimeException("Stub!"); }
        public Map<Integer, ? extends Sensor> getSensorStats() { throw new RuntimeException("Stub!"); }
        public Map<String, ? extends Proc> getProcessStats() { throw new RuntimeException("Stub!"); }
        public Map<String, ?> getPackageStats() { throw new RuntimeException("Stub!"); }
        public long getTcpBytesReceived(int which) { throw new RuntimeException("Stub!"); }
        public long getTcpBytesSent(int which) { throw new RuntimeException("Stub!"); }
        public long getWifiRunningTime(long batteryRealtime, int which) { throw new RuntimeException("Stub!"); }

        public static abstract class Wakelock {
            public Timer getWakeTime(int type) { throw new RuntimeException("Stub!"); }
        }

        public static abstract class Sensor {
            public static final int GPS = -10000;
            public int getHandle() { throw new RuntimeException("Stub!"); }
            public Timer getSensorTime() { throw new RuntimeException("Stub!"); }
        }

        public static abstract class Proc {
            public long getUserTime(int which) { throw new RuntimeException("Stub!"); }
            public long getSystemTime(int which) { throw new RuntimeException("Stub!"); }
            public long getForegroundTime(int which) { throw new RuntimeException("Stub!"); }
            public int getStarts(int which) { throw new RuntimeException("Stub!"); }
            public long getTimeAtCpuSpeedStep(int speedStep, int which) { throw new RuntimeException("Stub!"); }
        }
    }
}
