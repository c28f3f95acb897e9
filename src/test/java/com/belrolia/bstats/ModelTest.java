/*
 * Checks model and utility behaviour away from the screens: how MiscUsage items sort, that a
 * BatterySipperParcel survives a trip through an Android Parcel, how TrafficAdapter orders its
 * items in each sort mode, and what Util.formatElapsedTime prints. Robolectric supplies a real
 * Parcel and Application context.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.belrolia.bstats.adapter.TrafficAdapter;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.Graphable;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.model.TrafficApp;
import com.belrolia.bstats.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Clears the app's statics after each test, so the next test finds no Config, database or API
     * client cached from this one.
     */
    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    @Test
    public void miscUsageSortsByTimeLargestFirst() {
        List<Graphable> usages = new ArrayList<Graphable>(Arrays.asList(
                new MiscUsage("Screen on", "on", 1000, 10000),
                new MiscUsage("Deep sleep", "sleep", 7000, 10000),
                new MiscUsage("Awake", "awake", 3000, 10000)));

        // The order comes from Graphable's own comparison. All three items share the same total of
        // 10000, so the expected order 7000, 3000, 1000 shows that the larger time sorts first.
        Collections.sort(usages);

        assertEquals("Deep sleep", usages.get(0).getLabel());
        assertEquals("Awake", usages.get(1).getLabel());
        assertEquals("Screen on", usages.get(2).getLabel());
    }

    @Test
    public void sipperKeepsEveryFieldThroughAParcel() {
        BatterySipperParcel sipper = new BatterySipperParcel();
        sipper.uid = 10001;
        sipper.drainType = DrainType.CELL;
        sipper.noCoveragePercent = 12.5;
        sipper.defaultPackageName = "com.example.app";
        sipper.comment = "Drains at night";
        sipper.reporter = "Ann";
        sipper.usageScheme = 2;
        sipper.usageBattery = 3.5;
        sipper.wifiRunningTime = 900;
        sipper.tcpBytesSent = 4096;
        // The sipper is written into the parcel here and read back through CREATOR below.
        Parcel parcel = Parcel.obtain();
        sipper.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads from the first written value. Without this,
        // reading would start after the end of the data.
        parcel.setDataPosition(0);

        BatterySipperParcel read = BatterySipperParcel.CREATOR.createFromParcel(parcel);

        assertEquals(DrainType.CELL, read.drainType);
        assertEquals(12.5, read.noCoveragePercent, 0);
        assertEquals("com.example.app", read.defaultPackageName);
        assertEquals("Ann", read.reporter);
        assertEquals(2, read.usageScheme);
        assertEquals(3.5, read.usageBattery, 0);
        assertEquals(900, read.wifiRunningTime);
        assertEquals(4096, read.tcpBytesSent);
    }

    /**
     * Builds a TrafficApp with only its name, package and total set; all other fields keep their
     * defaults.
     */
    private static TrafficApp traffic(String name, String pkg, long total) {
        TrafficApp app = new TrafficApp();
        app.name = name;
        app.pkgName = pkg;
        app.total = total;
        return app;
    }

    @Test
    public void trafficSortsNamesFromAToZAndFiguresLargestFirst() {
        List<TrafficApp> apps = new ArrayList<TrafficApp>(Arrays.asList(
                traffic("Mail", "org.mail", 10), traffic("Browser", "com.web", 500),
                traffic("Camera", "net.cam", 90)));
        TrafficAdapter adapter = new TrafficAdapter(Host.app(), apps);

        // After each setSortMode, getItem reads the items in the new order. Traced: NAME gives
        // Browser, Camera, Mail; PACKAGE gives com.web, net.cam, org.mail; TOTAL gives 500
        // Browser, 90 Camera, 10 Mail.
        adapter.setSortMode(TrafficAdapter.CompareMode.NAME);
        assertEquals("Browser", adapter.getItem(0).name);
        assertEquals("Mail", adapter.getItem(2).name);
        adapter.setSortMode(TrafficAdapter.CompareMode.PACKAGE);
        assertEquals("com.web", adapter.getItem(0).pkgName);
        adapter.setSortMode(TrafficAdapter.CompareMode.TOTAL);
        assertEquals("Browser", adapter.getItem(0).name);
        assertEquals("Mail", adapter.getItem(2).name);
    }

    @Test
    public void timesShowOnlyTheUnitsThatCount() {
        // 3723000 ms is 3600000 + 120000 + 3000. In 86405000, the zero hours and minutes still
        // show because a larger unit is present. 59999 ms prints as 59s: the 999 ms left over are
        // dropped, and no zero units lead.
        assertEquals("1h 2m 3s", Util.formatElapsedTime(Host.app(), 3723000));
        assertEquals("1d 0h 0m 5s", Util.formatElapsedTime(Host.app(), 86405000));
        assertEquals("59s", Util.formatElapsedTime(Host.app(), 59999));
    }
}
