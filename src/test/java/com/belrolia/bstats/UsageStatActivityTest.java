/*
 * Exercises the usage list screen: how the launcher and a leak notification reach it, what a row
 * tap hands to the detail screen, the filter round trip, the upload menu and the package filters.
 * Each test seeds the database through Host.storeUsages, installs packages where a filter depends
 * on them, and opens the list with a usage_type extra. Rows are read by rendering views from the
 * list's adapter.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.NotificationUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageStatActivityTest {

    /**
     * Menu item ids used with clickMenuItem; the assertions show that the activity's menu holds
     * items with these ids.
     */
    private static final int MENU_FILTER = 1;
    private static final int MENU_UPLOAD = 2;

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private static UsageStatActivity open(int usageType) {
        Intent intent = new Intent(Host.app(), UsageStatActivity.class).putExtra("usage_type", usageType);
        // setup() returns the activity already resumed, so its list is loaded when open() returns.
        return Robolectric.buildActivity(UsageStatActivity.class, intent).setup().get();
    }

    private static String row(UsageStatActivity activity, int position) {
        ListView list = activity.getListView();
        // Asks the adapter for a new view, with convertView null, so any position can be read even
        // if it is not laid out on screen.
        return Host.texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void launcherOpensTheUsageList() {
        Activity launcher = Robolectric.buildActivity(BattrStatActivity.class).setup().get();

        // The launcher starts the usage list and finishes itself.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UsageStatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void leakAlertOpensTheFlaggedAppsWithTheirAverage() {
        // Over three runs, Drainer's summed 9 averages to the 3.00% expected in its row. Quiet
        // drains more (30) but is not flagged, so the list opened from the alert leaves it out.
        Host.storeUsages(3, Host.usage(10001, "com.example.drainer", "Drainer", 9f, 0, 0),
                Host.usage(10002, "com.example.quiet", "Quiet", 30f, 0, 0));
        // The drain preferences flag an app under the key "package_" followed by its package name.
        BatteryAnalyzer.getDrainPreferences(Host.app()).edit()
                .putBoolean("package_com.example.drainer", true).commit();

        NotificationUtil.addNotification(Host.app(), Host.usage(10001, "com.example.drainer", "Drainer", 9f, 0, 0), 1);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to its saved intent, which opens the list
        // as a tap on the alert would.
        Intent alert = shadowOf(shadowOf(nm).getNotification(1234).contentIntent).getSavedIntent();
        UsageStatActivity activity = Robolectric.buildActivity(UsageStatActivity.class, alert).setup().get();

        assertEquals(1, activity.getListView().getAdapter().getCount());
        String row = row(activity, 0);
        assertTrue(row, row.contains("Drainer"));
        assertTrue(row, row.contains("3.00%"));
    }

    @Test
    public void rowOpensTheDetailWithItsFigures() {
        // Two runs halve each sum in the detail's figures: battery 8 becomes 4.0, cpu 4000 becomes
        // 2000 at index 1, and data received 2048 becomes 1024 at index 9.
        Host.storeUsages(2, Host.usage(10001, "com.example.app", "Example", 8f, 4000f, 2048f));
        UsageStatActivity activity = open(Config.BATTERY_USAGE_AVG);

        shadowOf(activity.getListView()).performItemClick(0);

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageStatDetail.class.getName(), detail.getComponent().getClassName());
        BatterySipperParcel sipper = detail.getParcelableExtra(UsageStatDetail.EXTRA_SIPPER);
        assertEquals(10001, sipper.uid);
        assertEquals("com.example.app", sipper.defaultPackageName);
        assertEquals(4.0, sipper.usageBattery, 0.001);
        int[] types = detail.getIntArrayExtra(UsageStatDetail.EXTRA_DETAIL_TYPES);
        double[] values = detail.getDoubleArrayExtra(UsageStatDetail.EXTRA_DETAIL_VALUES);
        assertEquals(R.string.usage_type_cpu, types[1]);
        assertEquals(2000.0, values[1], 0.001);
        assertEquals(R.string.usage_type_data_recv, types[9]);
        assertEquals(1024.0, values[9], 0.001);
        // The only saving tip expected for this app is the network one.
        assertArrayEquals(new int[] { R.string.saving_network_usage },
                detail.getIntArrayExtra(UsageStatDetail.EXTRA_SAVING_KEYS));
        assertEquals(Config.BATTERY_USAGE_AVG, detail.getIntExtra("usage_type", -1));
    }

    @Test
    public void filterOkReloadsTheListWithTheChosenType() {
        Host.storeUsages(1, Host.usage(10001, "com.example.app", "Example", 8f, 0, 0));
        UsageStatActivity activity = open(Config.BATTERY_USAGE);
        // One run stored and BATTERY_USAGE chosen give an empty list; after the filter switches to
        // the average, the same data gives one row.
        assertEquals(0, activity.getListView().getAdapter().getCount());

        assertTrue(shadowOf(activity).clickMenuItem(MENU_FILTER));
        Intent filterIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PowerStatFilter filter = Robolectric.buildActivity(PowerStatFilter.class, filterIntent).setup().get();
        ((Spinner) filter.findViewById(R.id.spinner_type)).setSelection(Config.BATTERY_USAGE_AVG);
        filter.findViewById(R.id.action_ok).performClick();
        assertTrue(filter.isFinishing());
        // The result is handed back with no data. The title and count checks show that the chosen
        // type still reaches the list by a path other than the result intent.
        shadowOf(activity).receiveResult(filterIntent, shadowOf(filter).getResultCode(), null);

        assertEquals("Average battery use", activity.getTitle().toString());
        assertEquals(1, activity.getListView().getAdapter().getCount());
    }

    @Test
    public void uploadStartsTheFullReport() {
        UsageStatActivity activity = open(Config.BATTERY_USAGE);

        assertTrue(shadowOf(activity).clickMenuItem(MENU_UPLOAD));

        // The upload only queues an intent for BattrDataPusher. The service is not run here, so
        // nothing is sent.
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(BattrDataPusher.class.getName(), service.getComponent().getClassName());
        assertEquals(BattrDataPusher.ACTION_UPLOAD_DATA, service.getAction());
    }

    @Test
    public void filtersKeepTheChosenKindsOfAppUpToTheCount() {
        Host.install("com.example.system", 10010, ApplicationInfo.FLAG_SYSTEM, "System app");
        Host.install("com.example.user", 10020, 0, "User app");
        // Uid 1000 is the platform's system uid; 10010 is installed as a system app, 10020 as a
        // user app, and 10030 is not installed at all. With both system kinds off, User app (20)
        // and Removed app (10) remain in battery order, so an app that is no longer installed
        // still counts as a user app.
        Host.storeUsages(1, Host.usage(1000, "android", "Android System", 40f, 0, 0),
                Host.usage(10010, "com.example.system", "System app", 30f, 0, 0),
                Host.usage(10020, "com.example.user", "User app", 20f, 0, 0),
                Host.usage(10030, "com.example.gone", "Removed app", 10f, 0, 0));
        Config conf = Config.get(Host.app());
        conf.setSysProc(false);
        conf.setSysApp(false);

        UsageStatActivity activity = open(Config.BATTERY_USAGE_AVG);
        assertEquals(2, activity.getListView().getAdapter().getCount());
        assertTrue(row(activity, 0).contains("User app"));
        assertTrue(row(activity, 1).contains("Removed app"));

        // Turning system processes back on with a count of 1 keeps only the top entry, Android
        // System at 40.
        conf.setSysProc(true);
        conf.setAppCount(1);
        activity = open(Config.BATTERY_USAGE_AVG);
        assertEquals(1, activity.getListView().getAdapter().getCount());
        assertTrue(row(activity, 0).contains("Android System"));
    }

    @Test
    public void leakListLeavesOutAppsNotFlagged() {
        Host.storeUsages(2, Host.usage(10001, "com.example.app", "Example", 8f, 0, 0));
        // The flag is stored for a different package. The leak list is therefore empty, while the
        // average list still shows the stored app.
        BatteryAnalyzer.getDrainPreferences(Host.app()).edit()
                .putBoolean("package_com.example.other", true).commit();

        assertEquals(0, open(Config.LEAK_BATTERY).getListView().getAdapter().getCount());
        assertEquals(1, open(Config.BATTERY_USAGE_AVG).getListView().getAdapter().getCount());
    }
}
