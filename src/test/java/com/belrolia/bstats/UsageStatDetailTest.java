/*
 * Checks the detail screen for an app whose uid two packages share, for the trusted-app menu, and
 * for a hardware consumer. open() builds the sipper and two figure rows, and click() presses a
 * control by the text on its button.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageStatDetailTest {

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private static UsageStatDetail open(int uid, DrainType type, String pkg) {
        BatterySipperParcel sipper = new BatterySipperParcel();
        sipper.uid = uid;
        sipper.drainType = type;
        sipper.defaultPackageName = pkg;
        sipper.name = "Consumer";
        // Every test gets the same two rows: battery use 12.5, which shows as "12.50%", and time
        // 3723000 ms, which shows as "1h 2m 3s".
        Intent intent = new Intent(Host.app(), UsageStatDetail.class)
                .putExtra(UsageStatDetail.EXTRA_SIPPER, sipper)
                .putExtra(UsageStatDetail.EXTRA_DETAIL_TYPES, new int[] { R.string.battery_usage, R.string.usage_time })
                .putExtra(UsageStatDetail.EXTRA_DETAIL_VALUES, new double[] { 12.5, 3723000 });
        return Robolectric.buildActivity(UsageStatDetail.class, intent).setup().get();
    }

    /**
     * Each child of R.id.controls is expected to hold an action_button. The first button whose
     * text matches is pressed; if none matches, the test fails.
     */
    private static void click(UsageStatDetail detail, String title) {
        ViewGroup controls = (ViewGroup) detail.findViewById(R.id.controls);
        for (int i = 0; i < controls.getChildCount(); i++) {
            Button button = (Button) controls.getChildAt(i).findViewById(R.id.action_button);
            if (title.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no control " + title);
    }

    @Test
    public void sharedUidListsItsAppsAndAppInfoOpensTheFirstPackage() {
        Host.install("com.example.first", 10050, 0, "First");
        Host.install("com.example.second", 10050, 0, "Second");
        // The screen lists the uid's packages by label, in the order setPackagesForUid gives them.
        shadowOf(Host.app().getPackageManager()).setPackagesForUid(10050, "com.example.first", "com.example.second");
        UsageStatDetail detail = open(10050, DrainType.APP, "com.example.first");

        String packages = Host.texts(detail.findViewById(R.id.packages_section));
        assertEquals("First\nSecond\n", packages);
        click(detail, "App info");

        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // App info opens the system settings for the sipper's default package, passed as
        // "package:" followed by its name.
        assertEquals("package:com.example.first", settings.getDataString());
    }

    @Test
    public void trustedAppMenuMarksTheStoredApp() {
        Host.storeUsages(1, Host.usage(10050, "com.example.first", "First", 5f, 0, 0));
        UsageStatDetail detail = open(10050, DrainType.APP, "com.example.first");

        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_item_trusted_app));

        // After one press of the menu item, the stored uid is the first entry of the trusted list.
        assertEquals(10050, DbHelper.getInstance(Host.app()).getTrustApps().get(0).uid);
    }

    @Test
    public void hardwareShowsLocalFiguresAndItsSettingsShortcut() {
        // A hardware consumer has uid 0 and no package. Its cloud title stays hidden, and only the
        // local figures are shown.
        UsageStatDetail detail = open(0, DrainType.WIFI, null);

        assertEquals(View.GONE, detail.findViewById(R.id.detail_title_cloud).getVisibility());
        String rows = Host.texts(detail.findViewById(R.id.details));
        assertEquals("Battery use\n12.50%\nTime on\n1h 2m 3s\n", rows);
        click(detail, "Wi-Fi settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
    }
}
