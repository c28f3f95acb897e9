/*
 * Checks DbHelper round trips under Robolectric: app usages, opening an older version 6 database,
 * trusted apps, cloud averages and battery records. Usages are stored through Host.storeUsages and
 * read back with getAggregationUsages, keyed by uid.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.model.TrustApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private static DbHelper db() {
        return DbHelper.getInstance(Host.app());
    }

    @Test
    public void usagesReadBackAsStoredAndAReplaceDropsMissingApps() {
        App app = Host.usage(10001, "com.example.app", "Example", 2.5f, 1200f, 4096f);
        // Set apart from Host.usage so the round trip also covers these two fields.
        app.mUsageWifiRunning = 77f;
        app.mWhitelist = true;
        Host.storeUsages(1, app, Host.usage(10002, "com.example.other", "Other", 1f, 0, 0));

        HashMap<Integer, App> read = db().getAggregationUsages();
        assertEquals(2, read.size());
        App back = read.get(10001);
        assertEquals("com.example.app", back.mPackage);
        assertEquals(2.5f, back.mUsageBattery, 0.001f);
        assertEquals(1200f, back.mUsageCpu, 0.001f);
        assertEquals(4096f, back.mUsageDataReceived, 0.001f);
        assertEquals(77f, back.mUsageWifiRunning, 0.001f);
        assertTrue(back.mWhitelist);

        // Storing only the first app again replaces the set, so the second app is gone.
        Host.storeUsages(1, app);
        assertEquals(1, db().getAggregationUsages().size());
    }

    @Test
    public void aVersion6DatabaseGetsTheUsageColumns() {
        // A version 6 database is built by hand at the helper's path before the helper first opens
        // it, with a UsageTbl lacking newer columns such as CPU use.
        File path = Host.app().getDatabasePath(DbHelper.DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE UsageTbl (uid INTEGER, flags INTEGER, whitelist INTEGER DEFAULT 0,"
                + " name TEXT, pkg TEXT, usage_battery REAL DEFAULT 0)");
        old.setVersion(6);
        old.close();

        // Storing and reading CPU use succeeds only if opening the helper added the missing
        // columns.
        Host.storeUsages(1, Host.usage(10001, "com.example.app", "Example", 2.5f, 1200f, 0));
        assertEquals(1200f, db().getAggregationUsages().get(10001).mUsageCpu, 0.001f);
    }

    @Test
    public void onlyStoredAppsCanBeTrusted() {
        Host.storeUsages(1, Host.usage(10001, "com.example.app", "Example", 2.5f, 0, 0));
        TrustApp stored = new TrustApp();
        stored.uid = 10001;
        TrustApp unknown = new TrustApp();
        unknown.uid = 10009;

        // Uid 10009 has no stored usage, so adding it leaves nothing; the stored one takes its
        // name, Example, from the usage row, since its own name was never set.
        db().addTrustApp(stored);
        db().addTrustApp(unknown);
        assertEquals(1, db().getTrustApps().size());
        assertEquals("Example", db().getTrustApps().get(0).name);

        // Deleting matches the same uid.
        db().deleteTrustApp(stored);
        assertEquals(0, db().getTrustApps().size());
    }

    @Test
    public void cloudAveragesAreUpsertedByPackage() {
        ServerResponse response = new ServerResponse();
        AvgApp avg = new AvgApp();
        avg.mPackage = "com.example.app";
        avg.mUsageBattery = 1.5f;
        response.getApps().add(avg);
        // The second update for the same package replaces the row rather than adding one, so the
        // later battery and GPS values are read.
        db().updateCloudStats(response);
        avg.mUsageBattery = 3f;
        avg.mUsageGps = 60000f;
        db().updateCloudStats(response);

        AvgApp read = db().getAvgApp("com.example.app");
        assertEquals(3f, read.mUsageBattery, 0.001f);
        assertEquals(60000f, read.mUsageGps, 0.001f);
        // An unknown package reads back as null.
        assertNull(db().getAvgApp("com.example.none"));
    }

    @Test
    public void batteryRecordsAreInsertedAndUpdatedById() {
        BatteryInfo info = new BatteryInfo();
        info.level = 90;
        info.scale = 100;
        info.voltage = 4100;
        info.temperature = 285;
        info.created = 1000L;
        db().insertBatteryInfo(info);

        BatteryInfo read = db().getBatteryInfos().get(0);
        assertEquals(90, read.level);
        assertEquals(285, read.temperature);
        read.level = 70;
        // The record read back carries its id, so the update changes that row; the count staying
        // at 1 shows no row was added.
        db().updateBatteryInfo(read);
        assertEquals(70, db().getBatteryInfos().get(0).level);
        assertEquals(1, db().getBatteryInfos().size());
    }
}
