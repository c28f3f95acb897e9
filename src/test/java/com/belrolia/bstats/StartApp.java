package com.belrolia.bstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrolia.bstats.util.Config;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (see README): runs the app in its host, Robolectric. It launches the
 * manifest's launcher activity as Android does, follows the activities it opens, runs the
 * services the app starts, prints the texts on the screen and saves a picture of the window to
 * target/screen.png. The cloud server stand-in runs on the loopback address meanwhile.
 * With -Dclicks="Filter,Average battery use,OK" it then touches, in turn, the view, spinner entry
 * or options-menu item with each text, as a person would, and shows the screen after each.
 * This is the host's part, not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<Activity> mStack = new ArrayDeque<Activity>();
    private final Deque<Integer> mRequests = new ArrayDeque<Integer>();

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(0);
        Config.get(Host.app()).setCloudUrl(server.getUrl());
        try {
            open(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()), -1);
            follow();
            show();
            for (String text : System.getProperty("clicks", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    System.out.println("==== touch \"" + text.trim() + "\"");
                    touch(text.trim());
                    follow();
                    show();
                }
            }
            save(mStack.peek().getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private void open(Intent intent, int requestCode) throws Exception {
        System.out.println("Starting " + intent.getComponent().getShortClassName());
        mStack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get());
        mRequests.push(requestCode);
    }

    /** What Android does next: opens started activities, returns results, runs services. */
    private void follow() throws Exception {
        while (true) {
            Host.idle();
            Activity top = mStack.peek();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                open(next.intent, next.requestCode);
            } else if (top.isFinishing() && mStack.size() > 1) {
                mStack.pop();
                int request = mRequests.pop();
                if (request >= 0) {
                    shadowOf(mStack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
            } else {
                break;
            }
        }
        Host.runStartedServices();
    }

    private void touch(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && touch(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        Activity top = mStack.peek();
        if (touch(top.getWindow().getDecorView(), text)) {
            return;
        }
        RoboMenu menu = new RoboMenu(top);
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.equals(String.valueOf(item.getTitle()))) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("Nothing on the screen reads \"" + text + "\"");
    }

    private static boolean touch(View view, String text) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        } else if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) {
                    return v.performClick();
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
    }

    private static void save(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
