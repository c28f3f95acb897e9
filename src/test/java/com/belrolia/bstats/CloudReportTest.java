/*
 * Runs uploads against a local CloudServer whose address replaces the cloud URL before each test,
 * then checks what reached it through its stored reports and what came back into the database,
 * Config, notifications and the detail screen. Reports are read by index in the order they were
 * sent. The last test swaps in a fixed-answer HttpServer to check how BattrAPI reads answers and
 * their errors.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.BattrAPI;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.cloud.BattrReport;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.util.Config;

import cloudserver.CloudServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CloudReportTest {

    private static final long HOUR = 3600 * 1000L;

    private CloudServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port.
        mServer = CloudServer.start(0);
        Config.get(Host.app()).setCloudUrl(mServer.getUrl());
    }

    @After
    public void endProcess() throws Exception {
        mServer.stop();
        Host.endProcess();
    }

    /**
     * Sets the three averages a report's device is built from, the same ones BatteryRecorder
     * stores after an estimate, with a battery life of 10 hours.
     */
    private static void knowDevice() {
        Config conf = Config.get(Host.app());
        conf.setAvgTemperature(300f);
        conf.setAvgVoltage(4000f);
        conf.setAvgBatteryTimeLife(10 * HOUR);
    }

    /**
     * A single-app sipper for uid 10001 carrying the given battery usage and one second of CPU.
     */
    private static BatterySipperParcel sipper(double battery) {
        BatterySipperParcel sipper = new BatterySipperParcel();
        sipper.uid = 10001;
        sipper.drainType = DrainType.APP;
        sipper.defaultPackageName = "com.example.app";
        sipper.name = "Example";
        sipper.usageBattery = battery;
        sipper.cpuTime = 1000;
        return sipper;
    }

    @Test
    public void fullUploadStoresTheServersAveragesAndBroadcasts() throws Exception {
        // With the 2 passed here, the stored 6 and 4000 come back from the server as averages of 3
        // and 2000, half of each.
        Host.storeUsages(2, Host.usage(10001, "com.example.app", "Example", 6f, 4000f, 0));
        knowDevice();

        BattrDataPusher.uploadData(Host.app());
        // The upload runs as exactly one started service, which Host runs here.
        assertEquals(1, Host.runStartedServices());

        JSONObject sent = mServer.getReports().get(0);
        // The device's timelife is knowDevice's 10 hours, 36,000,000 ms.
        assertEquals(36000000.0, sent.getJSONObject("device").getDouble("timelife"), 1);
        AvgApp avg = DbHelper.getInstance(Host.app()).getAvgApp("com.example.app");
        assertEquals(3f, avg.mUsageBattery, 0.001f);
        assertEquals(2000f, avg.mUsageCpu, 0.001f);
        assertEquals(10 * HOUR, Config.get(Host.app()).getAvgCloudBatteryTimeLife(), 1);
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> BattrDataPusher.ACTION_CLOUD_UPDATE.equals(i.getAction())));
        // Success is reported in the notification with id 111.
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Host.app().getString(R.string.upload_data_success),
                shadowOf(shadowOf(nm).getNotification(111)).getContentText());
    }

    @Test
    public void sharingFromTheDetailSendsTheCommentAndShowsTheCloudAverage() throws Exception {
        // Installs the package and maps uid 10001 to it so the detail screen can resolve the app.
        Host.install("com.example.app", 10001, 0, "Example");
        shadowOf(Host.app().getPackageManager()).setPackagesForUid(10001, "com.example.app");
        BattrReport earlier = new BattrReport();
        earlier.mApps.add(App.from(sipper(4.0)));
        // A first report of 4.0 for the same package is sent directly so the server already holds
        // a figure.
        BattrAPI.getInstance(Host.app()).sendReport(earlier, false);

        Intent intent = new Intent(Host.app(), UsageStatDetail.class)
                .putExtra(UsageStatDetail.EXTRA_SIPPER, sipper(2.0))
                .putExtra(UsageStatDetail.EXTRA_DETAIL_TYPES, new int[] { R.string.battery_usage })
                .putExtra(UsageStatDetail.EXTRA_DETAIL_VALUES, new double[] { 2.0 });
        UsageStatDetail detail = Robolectric.buildActivity(UsageStatDetail.class, intent).setup().get();
        TextView cloud = (TextView) detail.findViewById(R.id.value_cloud);
        // Before sharing, the detail screen shows no cloud figure.
        assertEquals("n/a", cloud.getText().toString());

        ViewGroup controls = (ViewGroup) detail.findViewById(R.id.controls);
        // The share action is the first child of the controls row.
        View share = controls.getChildAt(0).findViewById(R.id.action_button);
        share.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.editComment)).setText("Drains at night");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, Host.runStartedServices());

        // Index 1 because the direct report above is index 0; the name and comment typed into the
        // dialog travel with the app.
        JSONObject sent = mServer.getReports().get(1).getJSONArray("apps").getJSONObject(0);
        assertEquals("Ann", sent.getString("reporter"));
        assertEquals("Drains at night", sent.getString("comment"));
        cloud = (TextView) detail.findViewById(R.id.value_cloud);
        // 3.00% is the mean of the two reported figures, 4.0 and 2.0, shown once the share
        // completes.
        assertEquals("3.00%", cloud.getText().toString());
    }

    @Test
    public void singleAppUploadSendsTheDeviceOnlyEvery48Hours() throws Exception {
        knowDevice();
        Config conf = Config.get(Host.app());
        // One hour since the last device upload is inside the 48-hour window, so the device is
        // left out; 49 hours below is past it.
        conf.setLastDeviceUpload(System.currentTimeMillis() - HOUR);
        BattrDataPusher.uploadData(Host.app(), sipper(1.0));
        Host.runStartedServices();
        assertFalse(mServer.getReports().get(0).has("device"));

        conf.setLastDeviceUpload(System.currentTimeMillis() - 49 * HOUR);
        BattrDataPusher.uploadData(Host.app(), sipper(1.0));
        Host.runStartedServices();
        assertTrue(mServer.getReports().get(1).has("device"));
    }

    @Test
    public void reportSendsDevicesInRangeAndAveragesOnlyTheFullReport() throws Exception {
        // With an aggregation count of 2 the full report divides usages by 2.
        Config.get(Host.app()).setAggregationCount(2);
        BattrAPI api = BattrAPI.getInstance(Host.app());
        BattrReport report = new BattrReport();
        report.mDevice = new Device();
        // A one-hour life is left out of the full report, while the five-hour device set later is
        // sent.
        report.mDevice.mTimelife = HOUR;
        report.mApps.add(Host.usage(10001, "com.example.heavy", "Heavy", 120f, 0, 0));
        report.mApps.add(Host.usage(10002, "com.example.light", "Light", 40f, 0, 0));

        // Error 0 means the server accepted the report.
        assertEquals(0, api.sendReport(report, true).getError());
        JSONObject full = mServer.getReports().get(0);
        assertFalse(full.has("device"));
        // Only one of the two apps is sent, at 20, which is the light app's 40 divided by 2.
        assertEquals(1, full.getJSONArray("apps").length());
        assertEquals(20.0, full.getJSONArray("apps").getJSONObject(0).getDouble("usage_battery"), 0.001);

        report.mDevice.mTimelife = 5 * HOUR;
        api.sendReport(report, false);
        JSONObject single = mServer.getReports().get(1);
        assertTrue(single.has("device"));
        // The single-app report sends its first app at 40, with no division.
        assertEquals(40.0, single.getJSONArray("apps").getJSONObject(0).getDouble("usage_battery"), 0.001);
    }

    /**
     * Read by the fixed server's handler at request time, so answer sets them before sending.
     */
    private static int sStatus;
    private static String sBody;

    private static ServerResponse answer(int status, String body) throws Exception {
        sStatus = status;
        sBody = body;
        return BattrAPI.getInstance(Host.app()).sendReport(new BattrReport(), false);
    }

    @Test
    public void answersAreReadWithTheirErrorsAndBadEntriesSkipped() throws Exception {
        // Bound to loopback on a free port, answering every path with the status and body last set
        // by answer.
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = sBody.getBytes("UTF-8");
            // An empty body is sent with length -1, which tells HttpServer there is no response
            // body.
            exchange.sendResponseHeaders(sStatus, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        fixed.start();
        Config.get(Host.app()).setCloudUrl("http://127.0.0.1:" + fixed.getAddress().getPort() + "/api");
        try {
            String app = "{\"pkg\":\"a\",\"usage_battery\":1,\"usage_cpu\":2,\"usage_cpu_foreground\":0,"
                    + "\"usage_data_received\":0,\"usage_data_sent\":0,\"usage_gps\":0,\"usage_sensor\":0,"
                    + "\"usage_wake_lock\":0,\"usage_full_wake_lock\":0,\"usage_window_wake_lock\":0,"
                    + "\"usage_wifi_running\":0}";
            // An accepted answer: the second app has no package and is skipped, and devices given
            // as a string rather than an array yields no devices.
            ServerResponse ok = answer(200, "{\"error\":0,\"message\":\"ok\",\"method\":\"send_report\","
                    + "\"apps\":[" + app + ",{\"name\":\"no package\"}],\"devices\":\"{}\"}");
            assertEquals(0, ok.getError());
            assertEquals(1, ok.getApps().size());
            assertEquals(0, ok.getDevices().size());

            // Error 100 marks an answer that cannot be read: an empty body, a missing method, apps
            // that are not an array, or a 500 status.
            assertEquals(100, answer(200, "").getError());
            assertEquals(100, answer(200, "{\"error\":0,\"message\":\"ok\"}").getError());
            assertEquals(100, answer(200, "{\"error\":0,\"message\":\"ok\",\"method\":\"m\",\"apps\":\"{}\"}").getError());
            assertEquals(100, answer(500, "").getError());
            // An error reported by the server is passed through unchanged.
            assertEquals(3, answer(200, "{\"error\":3,\"message\":\"bad\",\"method\":\"m\"}").getError());
        } finally {
            fixed.stop(0);
        }
    }
}
