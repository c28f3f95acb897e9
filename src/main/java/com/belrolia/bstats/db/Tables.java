/*
 * Builds each table's CREATE statement from its column list. For the two usage tables it also
 * appends the V8 columns, so a new database gets the same columns that upgradev8 adds to an older
 * one.
 */
package com.belrolia.bstats.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema: battery records, the apps' usage summed over the analysis runs, and the cloud's
 * averages per package.
 */
public abstract class Tables {

	/** The usage columns that version 8 added to both usage tables. */
	private static final String[] V8_COLUMNS = { "usage_cpu", "usage_cpu_foreground",
			"usage_data_received", "usage_data_sent", "usage_gps", "usage_sensor",
			"usage_wake_lock", "usage_full_wake_lock", "usage_window_wake_lock",
			"usage_wifi_running" };

	public static class Table {
		private final String mName;
		private final String mColumns;
		private final boolean mUsage;

		Table(String name, String columns, boolean usage) {
			mName = name;
			mColumns = columns;
			mUsage = usage;
		}

		/**
		 * IF NOT EXISTS makes a repeat call do nothing on an existing table; it does not add any
		 * missing columns.
		 */
		public void setup(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
					.append(mName).append(" (").append(mColumns);
			if (mUsage) {
				for (String column : V8_COLUMNS) {
					// For UsageTbl this yields "..., usage_battery REAL DEFAULT 0, usage_cpu REAL
					// DEFAULT 0" and so on up to usage_wifi_running.
					sql.append(", ").append(column).append(" REAL DEFAULT 0");
				}
			}
			db.execSQL(sql.append(')').toString());
		}

		/**
		 * SQLite rejects ADD COLUMN for a name that is already present, so this must run only
		 * once, on a table created before version 8.
		 */
		public void upgradev8(SQLiteDatabase db) {
			for (String column : V8_COLUMNS) {
				db.execSQL("ALTER TABLE " + mName + " ADD COLUMN " + column + " REAL DEFAULT 0");
			}
		}
	}

	public static final Table BATTERY = new Table("BatteryTbl",
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, health INTEGER, level INTEGER,"
					+ " plugged INTEGER, scale INTEGER, status INTEGER, temperature INTEGER,"
					+ " voltage INTEGER, created INTEGER, type INTEGER", false);

	public static final Table USAGE = new Table("UsageTbl",
			"uid INTEGER, flags INTEGER, whitelist INTEGER DEFAULT 0, name TEXT, pkg TEXT,"
					+ " usage_battery REAL DEFAULT 0", true);

	public static final Table CLOUD_USAGE = new Table("CloudUsageTbl",
			"pkg TEXT, name TEXT, usage_battery REAL DEFAULT 0", true);
}
