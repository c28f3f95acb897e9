/*
 * Drives the app as a session on a device would. start() prepares the server and the stored usage,
 * opens the launcher, and then runs follow() and show() once at the start and again after each
 * touch. open() pushes to mStack and mRequests together, and follow() pops them together, so the
 * top of mRequests always belongs to the top of mStack. follow() runs the looper until nothing
 * starts or finishes, then runs the queued services. touch() searches the showing dialog first,
 * then the top window, then the options menu.
 */
package com.belrolia.bstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.anttek.common.pref.MCLongPreference;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.Config;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

/**
 * The start command (see README): runs the app in its host, Robolectric. It launches the
 * manifest's launcher activity as Android does, follows the activities it opens, runs the
 * services the app starts, prints the texts on the screen and saves a picture of the window to
 * target/screen.png. The cloud server stand-in runs on the loopback address meanwhile, and the
 * phone's stand-in (stubs/usages.txt, or -Dusages=<path>) gives it apps and their analysed usage.
 * With -Dclicks="Filter,Average battery use,OK" it then touches, in turn, the view, spinner entry
 * or options-menu item with each text, as a person would, and shows the screen after each.
 * This is the host's part, not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The activities opened so far, with the top first; peek() gives the one on screen. The stack
     * is never empty after the first open().
     */
    private final Deque<Activity> mStack = new ArrayDeque<Activity>();
    /**
     * The request code for each activity in mStack, or -1 for an activity that was not started for
     * a result.
     */
    private final Deque<Integer> mRequests = new ArrayDeque<Integer>();
    /**
     * How many toasts have been printed so far, so that show() prints each new toast only once.
     */
    private int mToasts;

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(0);
        // The server's URL goes into Config before any activity opens, so the app's cloud calls
        // reach this server.
        Config.get(Host.app()).setCloudUrl(server.getUrl());
        // Packages are installed and usage is stored before the launcher starts, so the first
        // screen already finds them.
        loadUsages(System.getProperty("usages", "stubs/usages.txt"));
        try {
            // Passing -1 marks the launcher as not started for a result. When it finishes,
            // follow() sends no result to anything below it.
            open(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()), -1);
            follow();
            show();
            // Splitting an empty property gives one empty string, which the isEmpty check skips,
            // so without -Dclicks nothing is touched. Each text is trimmed, so "Filter, OK" also
            // works.
            for (String text : System.getProperty("clicks", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    System.out.println("==== touch \"" + text.trim() + "\"");
                    touch(text.trim());
                    follow();
                    show();
                }
            }
            // A dialog has a window of its own, so the picture holds only the top activity's view
            // tree.
            save(mStack.peek().getWindow().getDecorView());
        } finally {
            // Stops the server even when a touch throws because its text is not on the screen.
            server.stop();
        }
    }

    private void open(Intent intent, int requestCode) throws Exception {
        System.out.println("Starting " + intent.getComponent().getShortClassName());
        // setup() takes the activity through create, start and resume before it goes on the stack.
        // asSubclass throws if the named component is not an Activity.
        mStack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get());
        mRequests.push(requestCode);
    }

    /** What Android does next: opens started activities, returns results, runs services. */
    private void follow() throws Exception {
        // Each pass handles one event. The looper runs first, so work that was posted runs and any
        // activity starts it makes are recorded before they are read.
        while (true) {
            Host.idle();
            Activity top = mStack.peek();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            // The intent names an action and no class, so nothing here can run it. It is only
            // printed, and the loop goes on to the next event.
            if (next != null && next.intent.getComponent() == null) {
                System.out.println("Asked Android for " + next.intent.getAction()
                        + (next.intent.getData() == null ? "" : " " + next.intent.getData()));
            } else if (next != null) {
                open(next.intent, next.requestCode);
            } else if (top.isFinishing() && mStack.size() > 1) {
                mStack.pop();
                int request = mRequests.pop();
                // Only an activity opened with a request code of 0 or more hands back a result.
                // receiveResult matches the finished activity's starting intent to that request
                // and delivers its result code and data to the activity now on top.
                if (request >= 0) {
                    shadowOf(mStack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
            } else {
                break;
            }
        }
        // Services run once, after the activities have settled. An activity that a service starts
        // is only followed on the next call to follow().
        Host.runStartedServices();
    }

    /**
     * A showing dialog is searched first, because it sits over the activity. The options menu is
     * tried last, only when no view has the text.
     */
    private void touch(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && touch(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        Activity top = mStack.peek();
        if (touch(top.getWindow().getDecorView(), text)) {
            return;
        }
        MenuBuilder menu = new MenuBuilder(top);
        // The menu is built new from onCreatePanelMenu on each touch, so it holds whatever items
        // the activity creates at this moment.
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = find(menu, text);
        if (item == null) {
            throw new IllegalArgumentException("Nothing on the screen reads \"" + text + "\"");
        }
        top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // If the chosen item opens a sub menu, its entries are printed so that the next click can
        // name one of them.
        if (item.hasSubMenu()) {
            System.out.println("---- menu " + item.getTitle() + " ----");
            for (int i = 0; i < item.getSubMenu().size(); i++) {
                System.out.println(item.getSubMenu().getItem(i).getTitle());
            }
        }
    }

    /** The options-menu item with the text, in the menu or in one of its sub menus. */
    private static MenuItem find(Menu menu, String text) {
        // Items are checked in order, and each item's sub menu is searched before the next item. A
        // match inside an earlier item's sub menu therefore wins over the same title further down
        // the top menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = text.equals(String.valueOf(item.getTitle())) ? item
                    : item.hasSubMenu() ? find(item.getSubMenu(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean touch(View view, String text) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                // Spinner entries are compared by their String.valueOf text, and the first entry
                // that matches is selected.
                if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        } else if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Walks up from the matched text toward the root. If no AdapterView and no clickable
            // view is met, the walk ends and false lets the search go on to later siblings.
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                // A row's root has the list as its parent, so the list gets an item click with the
                // row's position and id, as a tap on that row would give.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                // Checked after the list test at each step, so a clickable view that lies between
                // the text and the row root is clicked instead of the row. The text view itself is
                // the first view tested.
                if (v.isClickable()) {
                    v.performClick();
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (touch(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void show() {
        Activity top = mStack.peek();
        // Prints the top activity's title and visible texts. Every notification posted so far is
        // printed on each call, not only the new ones.
        System.out.println("---- " + top.getTitle() + " ----");
        System.out.print(Host.texts(top.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            System.out.print(Host.texts(dialog.getWindow().getDecorView()));
        }
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("(notification) " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        // Only the latest toast's text is printed, even when several toasts were shown since the
        // last call.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * What the phone would hold after some analysis runs: installs the file's apps and stores
     * their summed usage as BatteryAnalyzer does, the runs having taken that many periods.
     */
    private static void loadUsages(String path) throws Exception {
        // Each line holds fields separated by "|". A line is skipped when it starts with "#"
        // (before any spaces) or has fewer than two fields. "runs | N" sets the run count. Any
        // other line needs 13 fields: uid, package, name, system (yes/no), battery, cpu, cpu in
        // the foreground, wakelock, gps, sensor, Wi-Fi running, data received and data sent.
        HashMap<Integer, App> usages = new HashMap<Integer, App>();
        int runs = 0;
        for (String line : Files.readAllLines(Paths.get(path))) {
            // The pattern swallows the spaces around each bar, so "10001 | com.a | A" splits into
            // "10001", "com.a" and "A".
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (line.startsWith("#") || f.length < 2) {
                continue;
            } else if (f[0].equals("runs")) {
                runs = Integer.parseInt(f[1]);
                continue;
            }
            App app = Host.usage(Integer.parseInt(f[0]), f[1], f[2], Float.parseFloat(f[4]),
                    Float.parseFloat(f[5]), Float.parseFloat(f[11]));
            // Only the exact text "yes" marks a system app; any other value gives flags 0.
            app.mFlags = f[3].equals("yes") ? ApplicationInfo.FLAG_SYSTEM : 0;
            app.mUsageCpuForeground = Float.parseFloat(f[6]);
            app.mUsageWakelock = Float.parseFloat(f[7]);
            app.mUsageGps = Float.parseFloat(f[8]);
            app.mUsageSensor = Float.parseFloat(f[9]);
            app.mUsageWifiRunning = Float.parseFloat(f[10]);
            app.mUsageDataSent = Float.parseFloat(f[12]);
            // The package is also installed, so the package manager knows its uid, flags and
            // label, as it would on a phone.
            Host.install(app.mPackage, app.mUid, app.mFlags, app.mName);
            // Apps are keyed by uid, so a repeated uid keeps the last line read.
            usages.put(app.mUid, app);
        }
        DbHelper.getInstance(Host.app()).updateAppUsages(usages);
        Config conf = Config.get(Host.app());
        conf.setAggregationCount(runs);
        // Config's setAggregationTime, as Host.storeUsages calls it, takes no argument, so the
        // time is written through the preference directly. The time is set runs analysis periods
        // back from now: with runs 3 and a frequency F, it becomes now minus 3F.
        new MCLongPreference(Host.app(), Config.AGGREGATION_TIME)
                .setValue(System.currentTimeMillis() - runs * conf.getAnalysisFrequency());
    }

    private static void save(View root) throws Exception {
        // The bitmap takes the root's laid-out size; createBitmap throws if the width or height is
        // zero. GraphicsMode NATIVE on the class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. For PNG, which is lossless, the quality
        // of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }
}
