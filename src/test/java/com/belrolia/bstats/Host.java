package com.belrolia.bstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.BattrAPI;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The host's side of running the app under Robolectric: what Android itself would do between
 * the app's parts (running the services it starts, delivering broadcasts) and what the host
 * shares between tests.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app keeps its Config, database and API client in statics, which outlive one test's
     * Application: a new process starts without them.
     */
    public static void endProcess() throws Exception {
        Field db = DbHelper.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DbHelper) db.get(null)).close();
        }
        clear(db);
        clear(Config.class.getDeclaredField("instance"));
        clear(BattrAPI.class.getDeclaredField("INSTANCE"));
    }

    private static void clear(Field field) throws Exception {
        field.setAccessible(true);
        field.set(null, null);
    }

    /** An app as the analysis stores it: its usage summed over the runs. */
    public static App usage(int uid, String pkg, String name, float battery, float cpu, float dataReceived) {
        App app = new App();
        app.mUid = uid;
        app.mPackage = pkg;
        app.mName = name;
        app.mUsageBattery = battery;
        app.mUsageCpu = cpu;
        app.mUsageDataReceived = dataReceived;
        return app;
    }

    /** Stores the apps as the analysis does after the given number of runs. */
    public static void storeUsages(int runs, App... apps) {
        HashMap<Integer, App> usages = new HashMap<Integer, App>();
        for (App app : apps) {
            usages.put(app.mUid, app);
        }
        DbHelper.getInstance(app()).updateAppUsages(usages);
        Config.get(app()).setAggregationTime();
        Config.get(app()).setAggregationCount(runs);
    }

    /** Installs a package with the given uid, flags and label. */
    public static void install(String pkg, int uid, int flags, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the services that the app started, one intent at a time, as Android would. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class
                    .forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> controller = Robolectric.buildService(cls, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            idle();
            controller.destroy();
            count++;
        }
        return count;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a person sees under the view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
