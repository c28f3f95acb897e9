/*
 * Runs cloud uploads off the main thread as an IntentService, handling the two actions that the
 * static uploadData helpers start. The full-data action builds a report from aggregated per-app
 * usage, taking the apps with the highest battery use, plus the device averages. The single-app
 * action wraps one sipper and adds device specs only when the last device upload is older than 48
 * hours. Both send through BattrAPI when a connection exists and show progress and outcome in one
 * notification. On success they store the returned cloud averages in the database and Config, then
 * broadcast ACTION_CLOUD_UPDATE. Config holds the shared device id, last upload time and uploading
 * flag.
 */
package com.belrolia.bstats.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrolia.bstats.BattrStatActivity;
import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.R;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.DeviceUtil;
import com.belrolia.bstats.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BattrDataPusher extends IntentService implements ServiceConst {
    public static final String ACTION_UPLOAD_DATA = "com.belrolia.bstats.action.UPLOAD_DATA";
    public static final String ACTION_UPLOAD_APP = "com.belrolia.bstats.action.UPLOAD_APP";
    /**
     * Broadcast by updateCloudStats once the cloud averages have been stored, so listeners can
     * reload them.
     */
    public static final String ACTION_CLOUD_UPDATE = "com.belrolia.bstats.action.CLOUD_UPDATE";

    public static final String EXTRA_SIPPER = "sipper";
    public static final String EXTRA_DEVICE = "device";

    private static final String TAG = "BattrDataPusher";

    /**
     * Upper bound on how many entries of the sorted usage list gatherApps examines.
     */
    private static final int MAX_REPORT_APP = 20;

    public static void uploadData(Context context) {
        Intent intent = new Intent(context, BattrDataPusher.class);
        intent.setAction(ACTION_UPLOAD_DATA);
        context.startService(intent);
    }

    public static void uploadData(Context context, BatterySipperParcel sipper) {
        Intent intent = new Intent(context, BattrDataPusher.class);
        intent.setAction(ACTION_UPLOAD_APP);
        intent.putExtra(EXTRA_SIPPER, sipper);
        context.startService(intent);
    }

    public BattrDataPusher() {
        super(BattrDataPusher.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            updateNotif(nm, R.string.upload_data_in_progress, true);

            L.d(TAG, "on " + intent.getAction());
            try {
                if (ACTION_UPLOAD_DATA.equals(intent.getAction())) {
                    // The uploading flag brackets the full-report path so other code can see an
                    // upload is running; it is cleared in the finally block below.
                    Config.get(this).setUploading(true);
                    BattrReport report = new BattrReport();
                    gatherDevice(report);
                    gatherApps(report);
                    // => Do upload data,then send broadcast update cloud stats
                    // here
                    if (DeviceUtil.checkInternetConnection(this)) {
                        // true makes BattrAPI divide usage by the aggregation count, matching the
                        // aggregated values gathered above.
                        ServerResponse response = BattrAPI.getInstance(this).sendReport(
                                report, true);
                        if (response != null) {
                            if (response.getError() == 0) {
                                updateNotif(nm, R.string.upload_data_success, false);

                                updateCloudStats(response);

                                Config.get(this)
                                        .setLastDeviceUpload(System.currentTimeMillis());
                            } else {
                                updateNotif(nm, R.string.upload_data_error, false);
                            }
                        }
                    } else {
                        updateNotif(nm, R.string.upload_data_no_connection, false);
                    }
                } else if (ACTION_UPLOAD_APP.equals(intent.getAction())) {
                    BatterySipperParcel sipper = intent.getParcelableExtra(EXTRA_SIPPER);

                    // Only this one app is reported. Its version name and the device id are filled
                    // in here because this path does not go through gatherApps.
                    App app = App.from(sipper);
                    app.mVersionName = getVersionName(getPackageManager(), app.mPackage);
                    app.mDeviceId = getDeviceId(Config.get(this));

                    BattrReport report = new BattrReport();
                    report.mApps = new ArrayList<App>();
                    report.mApps.add(app);
                    Config conf = Config.get(this);
                    // Re-upload device specs every 48 hours
                    long now = System.currentTimeMillis();
                    long lastUpload = conf.getLastDeviceUpload();
                    // The limit is 172,800,000 ms. The timestamp is written before sending, and
                    // whether or not gatherDevice attached a device. So a failed send, or a device
                    // below gatherDevice's thresholds, still waits another 48 hours.
                    if (now - lastUpload > 2 * 24 * 3600 * 1000L) {
                        gatherDevice(report);
                        conf.setLastDeviceUpload(now);
                    }

                    if (DeviceUtil.checkInternetConnection(this)) {
                        // false keeps the count at 1 in BattrAPI, so this app's usage is sent and
                        // filtered as it is.
                        ServerResponse response = BattrAPI.getInstance(this).sendReport(
                                report, false);
                        if (response != null) {
                            if (response.getError() == 0) {
                                // success
                                updateNotif(nm, R.string.upload_data_success, false);

                                updateCloudStats(response);
                                // The timestamp is refreshed again only when device specs were
                                // actually included.
                                if (report.mDevice != null) {
                                    Config.get(this)
                                            .setLastDeviceUpload(System.currentTimeMillis());
                                }
                            } else {
                                updateNotif(nm, R.string.upload_data_error, false);
                            }
                        }
                    } else {
                        updateNotif(nm, R.string.upload_data_no_connection, false);
                    }
                }
            } catch (Exception e) {
                updateNotif(nm, R.string.upload_data_failed, false);
                BattrStatPlusApp.print(e);
            } finally {
                Config.get(this).setUploading(false);
            }
        }
    }

    /**
     * Only the first returned device average is copied into Config. An empty or null device list
     * leaves the stored averages unchanged, but the broadcast is sent either way.
     */
    private void updateCloudStats(ServerResponse response) {
        // 1. Update avg apps from response
        DbHelper.getInstance(this).updateCloudStats(response);
        // 2. Update avg device from response
        ArrayList<AvgDevice> devices = response.getDevices();
        if (devices != null && devices.size() > 0) {
            AvgDevice device = devices.get(0);
            Config conf = Config.get(this);
            conf.setAvgCloudBatteryTimeLife(device.mTimelife);
            conf.setAvgCloudTemperature(device.mTemperature);
            conf.setAvgCloudVoltage(device.mVoltage);
        }

        sendBroadcast(new Intent(ACTION_CLOUD_UPDATE));
    }

    /**
     * Precondition: report.mApps must already be a list. Entries with an empty package are skipped
     * yet still use one of the MAX_REPORT_APP slots: if 3 of the top 20 have no package, only 17
     * apps are added.
     */
    private void gatherApps(BattrReport report) {
        HashMap<Integer, App> usages = DbHelper.getInstance(this).getAggregationUsages();
        List<App> data = new ArrayList<App>();
        data.addAll(usages.values());
        Config conf = Config.get(this);
        String reporter = conf.getReporter();
        try {
            // Sorts by battery usage, highest first. If sorting throws, the list keeps its map
            // order and the first entries of that are taken.
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App lhs, App rhs) {
                    return Float.compare(rhs.mUsageBattery, lhs.mUsageBattery);
                }
            });
        } catch (Throwable e) {
            // Ignore
        }
        ArrayList<App> apps = report.mApps;
        int size = Math.min(MAX_REPORT_APP, data.size());
        PackageManager pm = getPackageManager();
        for (int i = 0; i < size; i++) {
            App app = data.get(i);
            if (!TextUtils.isEmpty(app.mPackage)) {
                app.mReporter = reporter;
                app.mDeviceId = getDeviceId(conf);
                app.mVersionName = getVersionName(pm, app.mPackage);
                apps.add(app);
            }
        }
    }

    /**
     * Returns "" when the package lookup fails for any reason; an installed package without a
     * version name yields null.
     */
    private String getVersionName(PackageManager pm, String pkg) {
        String s = "";
        try {
            s = pm.getPackageInfo(pkg, 0).versionName;
        } catch (Throwable e) {
        }
        return s;
    }

    /**
     * The device is attached only when the stored average temperature and voltage are positive and
     * the average lifetime exceeds 3600000. Otherwise report.mDevice is left untouched and no
     * device data is sent.
     */
    private void gatherDevice(BattrReport report) {
        Config conf = Config.get(this);
        Device device = new Device();
        device.mBrand = Build.BRAND;
        device.mModel = Build.MODEL;
        device.mReporter = conf.getReporter();
        device.mComment = conf.getDevComment();
        device.mUsageScheme = conf.getDevUsageScheme();
        device.mAppCount = 0;
        device.mTemperature = conf.getAvgTemperature();
        device.mVoltage = conf.getAvgVoltage();
        device.mTimelife = conf.getAvgBatteryTimeLife();
        device.mId = getDeviceId(conf);
        if (device.mTemperature > 0 && device.mVoltage > 0 && device.mTimelife > 3600000.0f) {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> list = pm.getInstalledApplications(0);
            if (list != null) {
                device.mAppCount = list.size();
            }
            // The app's own lifetime estimate is tried first; the system-based estimate runs only
            // when that returns false.
            if (!BatteryStatUtil.estimateMyBatteryLife(this, device)) {
                BatteryStatUtil.estimateSysBatteryLife(this, device);
            }
            report.mDevice = device;
        }
    }

    /**
     * A stored id of 0 means none exists yet. A new id is then generated as the current time times
     * a random factor from 0 to 1023 and persisted. A factor of 0 produces 0, which is stored and
     * so regenerated on the next call.
     */
    private long getDeviceId(Config conf) {
        long id = conf.getDeviceId();
        if (id == 0) {
            id = System.currentTimeMillis()
                    * (long) (Math.random() * Math.pow(2.0f, 10.0f));
            conf.setDeviceId(id);
        }
        return id;
    }

    /**
     * The fixed id 111 makes each call replace the previous notification. Progress is shown as
     * ongoing, result notifications cancel on tap, and a tap opens BattrStatActivity.
     */
    private void updateNotif(NotificationManager nm, int titleId, boolean onGoing) {
        Notification notif = new Notification(R.drawable.ic_action_upload,
                getString(titleId), System.currentTimeMillis());
        notif.setLatestEventInfo(this, getString(R.string.app_name), getString(titleId),
                PendingIntent.getActivity(this, 0, new Intent(this,
                        BattrStatActivity.class), 0));
        notif.flags |= onGoing ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
        nm.notify(111, notif);
    }
}
