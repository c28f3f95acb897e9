/*
 * Stores app usage aggregates, battery snapshots and cloud average usage in one SQLite database,
 * reached through a single lazily created instance. getInstance builds the object and opens it
 * once, and every query method then uses the shared mDb handle. The usage table is replaced
 * wholesale from a uid-keyed map, and its whitelist column is toggled to track trust apps. Battery
 * rows are inserted or updated by id, while cloud rows are upserted one package at a time from a
 * server response. The nested DatabaseHelper creates and migrates the schema using the table
 * objects inherited from Tables.
 */
package com.belrolia.bstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DbHelper extends Tables {

	public final static String DATABASE_NAME = "battr.db";
	/**
	 * Passed to SQLiteOpenHelper, so raising this number makes the next open run onUpgrade with
	 * the old and new values.
	 */
	public final static int VERSION = 9;
	/**
	 * Volatile so that the unlocked first check in getInstance sees a fully built instance
	 * published by another thread.
	 */
	private static volatile DbHelper INSTANCE = null;

	/**
	 * Double-checked locking keeps the common path lock-free. Only the first caller's context is
	 * kept; contexts passed on later calls are ignored.
	 */
	public static DbHelper getInstance(Context context) {
		if (INSTANCE == null) {
            synchronized (DbHelper.class) {
                if (INSTANCE == null) {
			        INSTANCE = new DbHelper(context);
                    // Opened inside the lock, so no caller can get the instance while mDb is still
                    // null.
                    INSTANCE.open();
                }
            }
		}
		return INSTANCE;
	}

	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	private DbHelper(Context context) {
		mContext = context;
	}

	public void open() {
		mHelper = new DatabaseHelper(mContext);
		// The first writable open is where SQLiteOpenHelper runs onCreate or onUpgrade, so schema
		// work happens here on the thread that calls getInstance first.
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the database behind mDb, but the singleton is kept, so later queries need open()
		// to be called again first.
		mHelper.close();
	}

    /* ----------------------------- Usages Table ---------------------------- */

    public HashMap<Integer, App> getAggregationUsages() {
        String TABLE = "UsageTbl";
        // The order here fixes the cursor indexes read below, so columns must be added or moved in
        // both places together.
        String[] COLUMNS = {
                "uid",
                "flags",
                "whitelist",
                "name",
                "pkg",
                "usage_battery",

                "usage_cpu",
                "usage_cpu_foreground",
                "usage_data_received",
                "usage_data_sent",
                "usage_gps",
                "usage_sensor",
                "usage_wake_lock",
                "usage_full_wake_lock",
                "usage_window_wake_lock",
                "usage_wifi_running"
        };

        HashMap<Integer, App> sets = new HashMap<>();
        Cursor cur = mDb.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                App app = new App();
                app.mUid = cur.getInt(0);
                app.mFlags = cur.getInt(1);
                app.mWhitelist = (cur.getInt(2) != 0);
                app.mName = cur.getString(3);
                app.mPackage = cur.getString(4);
                app.mUsageBattery = cur.getFloat(5);

                app.mUsageCpu = cur.getFloat(6);
                app.mUsageCpuForeground = cur.getFloat(7);
                app.mUsageDataReceived = cur.getFloat(8);
                app.mUsageDataSent = cur.getFloat(9);
                app.mUsageGps = cur.getFloat(10);
                app.mUsageSensor = cur.getFloat(11);
                app.mUsageWakelock = cur.getFloat(12);
                app.mUsageFullWakelock = cur.getFloat(13);
                app.mUsageWindowWakelock = cur.getFloat(14);
                app.mUsageWifiRunning = cur.getFloat(15);

                // The map is keyed by uid, so if two rows share a uid, the one read later replaces
                // the earlier one.
                sets.put(app.mUid, app);
            } while (cur.moveToNext());
        }
        tryClose(cur);
        return sets;
    }

    /**
     * Replaces the whole usage table with the given map. A null or empty map returns early and
     * leaves the stored rows as they are.
     */
    public void updateAppUsages(HashMap<Integer, App> data) {
        if (data != null && data.size() > 0) {
            resetAggregationUsages();
            mDb.beginTransaction();
            String TABLE = "UsageTbl";
            Collection<App> collection = data.values();
            try {
                for (App u : collection) {
                    // Null map values are skipped rather than written as empty rows.
                    if (u != null) {
                        mDb.insert(TABLE, null, toContentValues(u));
                    }
                }
                mDb.setTransactionSuccessful();
            } finally {
                // endTransaction commits only when setTransactionSuccessful was reached. An
                // exception in the loop therefore rolls back all of the inserts.
                mDb.endTransaction();
            }
        }
    }

    /**
     * Writes the same sixteen columns that getAggregationUsages reads, storing the boolean
     * whitelist as 1 or 0 because SQLite has no boolean type.
     */
    private ContentValues toContentValues(App u) {
        ContentValues values = new ContentValues();
        values.put("uid", u.mUid);
        values.put("flags", u.mFlags);
        values.put("whitelist", u.mWhitelist ? 1 : 0);
        values.put("name", u.mName);
        values.put("pkg", u.mPackage);
        values.put("usage_battery", u.mUsageBattery);
        values.put("usage_cpu", u.mUsageCpu);
        values.put("usage_cpu_foreground", u.mUsageCpuForeground);
        values.put("usage_wake_lock", u.mUsageWakelock);
        values.put("usage_full_wake_lock", u.mUsageFullWakelock);
        values.put("usage_window_wake_lock", u.mUsageWindowWakelock);
        values.put("usage_wifi_running", u.mUsageWifiRunning);
        values.put("usage_data_sent", u.mUsageDataSent);
        values.put("usage_data_received", u.mUsageDataReceived);
        values.put("usage_gps", u.mUsageGps);
        values.put("usage_sensor", u.mUsageSensor);

        return  values;
    }

    public void deleteApp(String packageName) {
        // Removes every usage row whose pkg matches; a package that is not stored changes nothing.
        mDb.delete("UsageTbl", "pkg = ?", new String[] { packageName });
    }

    private void resetAggregationUsages() {
        mDb.delete("UsageTbl", null, null);
    }

    /**
     * Only usage_battery is zeroed in every row. The other usage columns, names and whitelist
     * flags are kept.
     */
    public void softResetAggregationUsages() {
        ContentValues values = new ContentValues();
        values.put("usage_battery", 0);
        mDb.update("UsageTbl", values, null, null);
    }

    public ArrayList<TrustApp> getTrustApps() {
        String TABLE = "UsageTbl";
        String[] COLUMNS = {"uid", "name"};
        ArrayList<TrustApp> out = new ArrayList<>();

        // Matches the 1 that toContentValues stores for whitelisted apps, passed as the string "1"
        // because selection arguments are strings.
        Cursor cur = mDb.query(TABLE, COLUMNS, "whitelist= ? ",
                new String[] { Integer.toString(1) }, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                TrustApp app = new TrustApp();
                app.uid = cur.getInt(0);
                app.name = cur.getString(1);

                out.add(app);
            } while (cur.moveToNext());
        }
        tryClose(cur);
        return out;
    }

    public void addTrustApp(TrustApp app) {
        updateTrustApp(app, 1);
    }

    public void deleteTrustApp(TrustApp app) {
        updateTrustApp(app, 0);
    }

    /**
     * Does nothing for a null app or a uid with no usage row. Otherwise it sets the flag on every
     * row with that uid and adds no row.
     */
    private void updateTrustApp(TrustApp app, int whitelist) {
        if (app == null || !existTrustApp(app)) return;
        ContentValues values = new ContentValues();
        values.put("whitelist", whitelist);
        mDb.update("UsageTbl", values, "uid= ? ", new String[] { Integer.toString(app.uid)} );
    }

    public boolean existTrustApp (TrustApp app) {
        String TABLE = "UsageTbl";
        String COLUMNS[] = {"uid"};
        Cursor cur = mDb.query(TABLE, COLUMNS, "uid= ? ", new String[] { Integer.toString(app.uid)}, null, null, null);
        // Any row count above zero counts as present; only the uid column is fetched, since only
        // the count matters.
        boolean exists = (cur != null && cur.getCount() > 0);
        tryClose(cur);
        return exists;
    }

    /* --------------------------- Battery Info table ------------------------- */

    public ArrayList<BatteryInfo> getBatteryInfos() {
        String TABLE = "BatteryTbl";
        String[] COLUMNS = {
                "_id",
                "health",
                "level",
                "plugged",
                "scale",
                "status",
                "temperature",
                "voltage",
                "created",
                "type"
        };

        ArrayList<BatteryInfo> sets = new ArrayList<>();
        // No orderBy is given, so rows come back in whatever order SQLite returns them.
        Cursor cur = mDb.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                BatteryInfo set = new BatteryInfo();
                set.id = cur.getLong(0);
                set.health = cur.getInt(1);
                set.level = cur.getInt(2);
                set.plugged = cur.getInt(3);
                set.scale = cur.getInt(4);
                set.status = cur.getInt(5);
                set.temperature = cur.getInt(6);
                set.voltage = cur.getInt(7);
                set.created = cur.getLong(8);
                set.type = cur.getInt(9);

                sets.add(set);
            } while (cur.moveToNext());
        }
        tryClose(cur);
        return sets;
    }

    /**
     * _id is not put, so insertBatteryInfo leaves the id to the table definition, and
     * updateBatteryInfo uses info.id only in its where clause.
     */
    private ContentValues batteryValues(BatteryInfo info) {
        ContentValues values = new ContentValues();
        values.put("level", info.level);
        values.put("temperature", info.technology);
        values.put("health", info.health);
        values.put("plugged", info.plugged);
        values.put("scale", info.scale);
        values.put("status", info.status);
        values.put("temperature", info.temperature);
        values.put("voltage", info.voltage);
        values.put("created", info.created);
        values.put("type", info.type);
        return values;
    }

    public void insertBatteryInfo(BatteryInfo info) {
        ContentValues values = batteryValues(info);
        mDb.insert("BatteryTbl", null, values);
    }

    public void updateBatteryInfo(BatteryInfo info) {
        ContentValues values = batteryValues(info);
        // Matches on info.id as a string; an id with no row updates nothing and does not insert.
        mDb.update("BatteryTbl", values, "_id=?", new String[] { String.valueOf(info.id) });
    }

    /**
     * Tolerates null and already closed cursors, so callers can call it unconditionally after a
     * query.
     */
    private static void tryClose(Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    /* --------------------------- Cloud Stats table ------------------------- */

    public void updateCloudStats(ServerResponse response) {
        Log.e("Battr", "updateCloudStats: " + response);
        if (response != null) {
            ArrayList<AvgApp> apps = response.getApps();
            for (AvgApp app : apps) {
                updateOrInsertAvgApp(app);
            }
        }
    }

    /**
     * Returns null for a null or empty package or when no row matches. When several rows match,
     * only the first is read.
     */
    public AvgApp getAvgApp(String pkg) {
        AvgApp set = null;
        if (!TextUtils.isEmpty(pkg)) {
            String TABLE = "CloudUsageTbl";
            String[] COLUMNS = {
                    "pkg",
                    "name",
                    "usage_battery",

                    "usage_cpu",
                    "usage_cpu_foreground",
                    "usage_data_received",
                    "usage_data_sent",
                    "usage_gps",
                    "usage_sensor",
                    "usage_wake_lock",
                    "usage_full_wake_lock",
                    "usage_window_wake_lock",
                    "usage_wifi_running"
            };
            Cursor cur = mDb.query(TABLE, COLUMNS, "pkg = ? ", new String[] { pkg }, null, null, null);
            try {
                if (cur != null && cur.moveToFirst()) {
                    set = new AvgApp();
                    set.mPackage = cur.getString(0);
                    set.mName = cur.getString(1);
                    set.mUsageBattery = cur.getFloat(2);
                    set.mUsageCpu = cur.getFloat(3);
                    set.mUsageCpuForeground = cur.getFloat(4);
                    set.mUsageDataReceived = cur.getFloat(5);
                    set.mUsageDataSent = cur.getFloat(6);
                    set.mUsageGps = cur.getFloat(7);
                    set.mUsageSensor = cur.getFloat(8);
                    set.mUsageWakelock = cur.getFloat(9);
                    set.mUsageFullWakelock = cur.getFloat(10);
                    set.mUsageWindowWakelock = cur.getFloat(11);
                    set.mUsageWifiRunning = cur.getFloat(12);
                }
            } finally {
                // The finally releases the cursor even if a getter throws while the row is mapped.
                tryClose(cur);
            }
        }
        return set;
    }

    /**
     * Chooses by pkg: an app whose package already has a row is updated in place, and any other
     * app is inserted, so repeated server responses do not duplicate rows.
     */
    private void updateOrInsertAvgApp(AvgApp app) {
        Log.e("Battr", "updateOrInsertAvgApp: " + app);
        if (existAvgApp(app)) {
            updateAvgApp(app);
        } else {
            insertAvgApp(app);
        }
    }

    private void insertAvgApp(AvgApp app) {
        ContentValues values = avgAppValues(app);
        mDb.insert("CloudUsageTbl", null, values);
    }

    /**
     * Writes the thirteen columns that getAvgApp reads, with pkg acting as the lookup key for
     * update and exists.
     */
    private ContentValues avgAppValues(AvgApp app) {
        ContentValues values = new ContentValues();
        values.put("name", app.mName);
        values.put("pkg", app.mPackage);
        values.put("usage_battery", app.mUsageBattery);
        values.put("usage_cpu", app.mUsageCpu);
        values.put("usage_cpu_foreground", app.mUsageCpuForeground);
        values.put("usage_data_received", app.mUsageDataReceived);
        values.put("usage_data_sent", app.mUsageDataSent);
        values.put("usage_gps", app.mUsageGps);
        values.put("usage_sensor", app.mUsageSensor);
        values.put("usage_wake_lock", app.mUsageWakelock);
        values.put("usage_full_wake_lock", app.mUsageFullWakelock);
        values.put("usage_window_wake_lock", app.mUsageWindowWakelock);
        values.put("usage_wifi_running", app.mUsageWifiRunning);
        return values;
    }

    private void updateAvgApp(AvgApp app) {
        ContentValues values = avgAppValues(app);
        // Rewrites every column of each row whose pkg matches, including pkg itself with the same
        // value.
        mDb.update("CloudUsageTbl", values, "pkg= ? ",
                new String[] { app.mPackage }
        );
    }

    /**
     * The same count check as existTrustApp, but keyed by package name instead of uid.
     */
    private boolean existAvgApp(AvgApp app) {
        String TABLE = "CloudUsageTbl";
        String COLUMNS[] = {"pkg"};
        Cursor cur = mDb.query(TABLE, COLUMNS, "pkg= ? ",
                new String[] { app.mPackage }, null, null, null);
        boolean exists = (cur != null && cur.getCount() > 0);
        tryClose(cur);
        return exists;
    }

    /*--------------------------- Installation ------------------------*/

    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept so onUpgrade can reach Config, which needs a context.
         */
        Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds all three tables on a fresh install; onUpgrade is not called in that case, so
            // the version flag below stays unset.
            BATTERY.setup(db);
            USAGE.setup(db);
            CLOUD_USAGE.setup(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch is tested separately, so one upgrade can run several. For example, from
            // 6 this branch runs, the version 7 branch is skipped and the flag below is set. From
            // 8, only the flag is set.
            if (oldVersion < 7) {
                // create new tables; the usage table gets its v8 columns as from version 7
                Tables.CLOUD_USAGE.setup(db);
                Tables.USAGE.upgradev8(db);
            }
            // Only exactly 7 takes this path; from 6 or lower, the branch above already created
            // the cloud table and upgraded the usage table.
            if (oldVersion == 7) {
                // upgrade existing tables to v8
                Tables.USAGE.upgradev8(db);
                Tables.CLOUD_USAGE.upgradev8(db);
            }
            if (oldVersion < 9) {
                // Any error from Config is swallowed so that the schema upgrade still completes
                // and the database opens.
                try {
                    // remember that this install was upgraded from version 8 or older
                    Config.get(mContext).setVersion8OrOlder(true);
                } catch (Throwable e) { }
            }
        }
    }
}
