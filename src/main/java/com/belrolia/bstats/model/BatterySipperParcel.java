/*
 * Flattens a usage entry into a Parcel field by field. The private constructor reads the values
 * back in exactly the order that writeToParcel writes them, and Android rebuilds the object
 * through CREATOR.
 */
package com.belrolia.bstats.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One usage entry as it travels in an intent: to the detail screen, and from there, with the
 * user's comment, reporter and usage scheme, to the upload service.
 */
public class BatterySipperParcel implements Parcelable {
	public int uid;
	public DrainType drainType;
	public double noCoveragePercent;
	public String defaultPackageName;
	public int iconId;
	public String name;
	public String comment;
	public String reporter;
	public int usageScheme;

	/** Share of the total battery use, in percent. */
	public double usageBattery;
	public long cpuTime;
	public long cpuFgTime;
	public long wakeLockTime;
	public long wakeLockFullTime;
	public long wakeLockWindowTime;
	public long gpsTime;
	public long sensorTime;
	public long wifiRunningTime;
	public long tcpBytesReceived;
	public long tcpBytesSent;

	public BatterySipperParcel() {
	}

	private BatterySipperParcel(Parcel in) {
		uid = in.readInt();
		// The drain type is decoded by its position in values(), so the order of DrainType's
		// constants decides which type comes back.
		drainType = DrainType.values()[in.readInt()];
		noCoveragePercent = in.readDouble();
		// readString gives back null for a null that writeString wrote, so strings that may be
		// null round-trip.
		defaultPackageName = in.readString();
		iconId = in.readInt();
		name = in.readString();
		comment = in.readString();
		reporter = in.readString();
		usageScheme = in.readInt();
		usageBattery = in.readDouble();
		cpuTime = in.readLong();
		cpuFgTime = in.readLong();
		wakeLockTime = in.readLong();
		wakeLockFullTime = in.readLong();
		wakeLockWindowTime = in.readLong();
		gpsTime = in.readLong();
		sensorTime = in.readLong();
		wifiRunningTime = in.readLong();
		tcpBytesReceived = in.readLong();
		tcpBytesSent = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A new field must be written here and read in the constructor at the same position, or
		// every later field is read shifted.
		out.writeInt(uid);
		// drainType must be non-null here, or ordinal() throws.
		out.writeInt(drainType.ordinal());
		out.writeDouble(noCoveragePercent);
		out.writeString(defaultPackageName);
		out.writeInt(iconId);
		out.writeString(name);
		out.writeString(comment);
		out.writeString(reporter);
		out.writeInt(usageScheme);
		out.writeDouble(usageBattery);
		out.writeLong(cpuTime);
		out.writeLong(cpuFgTime);
		out.writeLong(wakeLockTime);
		out.writeLong(wakeLockFullTime);
		out.writeLong(wakeLockWindowTime);
		out.writeLong(gpsTime);
		out.writeLong(sensorTime);
		out.writeLong(wifiRunningTime);
		out.writeLong(tcpBytesReceived);
		out.writeLong(tcpBytesSent);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags.
		return 0;
	}

	public static final Parcelable.Creator<BatterySipperParcel> CREATOR = new Parcelable.Creator<BatterySipperParcel>() {
		@Override
		public BatterySipperParcel createFromParcel(Parcel in) {
			return new BatterySipperParcel(in);
		}

		@Override
		public BatterySipperParcel[] newArray(int size) {
			// Lets Android create a typed array when unparceling a list of entries.
			return new BatterySipperParcel[size];
		}
	};
}
