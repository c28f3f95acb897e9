/*
 * Exercises the background work under Robolectric: the alarm set up at app start, the analyzer
 * services, the settings screen read back through Config, and the path from battery broadcasts
 * through BatteryRecorder to stored records and averages. Battery tests either send broadcasts and
 * call Host.idle, or write records straight into the database and call estimateMyBatteryLife
 * themselves. Host.endProcess runs after each test.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.service.LeakAnalyzer;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Milliseconds in an hour, used for the frequency preference, record timestamps and expected
     * estimates.
     */
    private static final long HOUR = 3600 * 1000L;

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    @Test
    public void appStartSchedulesTheAnalysisAtTheConfiguredFrequency() throws Exception {
        // The frequency is stored as a string of milliseconds; "3600000" is one HOUR, which the
        // alarm interval must match.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("battery_leak_frequency", "3600000").commit();
        Host.endProcess();
        // onCreate runs after the preference is written so that the schedule it sets up reads the
        // new frequency.
        Host.app().onCreate();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(HOUR, alarm.getIntervalMs());
        assertEquals(BatteryAnalyzer.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void analysisRunsWithinTheServiceCallAndItsFailureDoesNotEscape() throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached by reflection; an
        // exception escaping the analysis would surface as InvocationTargetException and fail the
        // test.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Class<? extends IntentService> cls : java.util.Arrays.asList(BatteryAnalyzer.class, LeakAnalyzer.class)) {
            // Resetting first means the check below shows that this very call set the aggregation
            // time.
            Config.get(Host.app()).resetAggregationTime();
            handle.invoke(Robolectric.buildService(cls).create().get(), new Intent(Host.app(), cls));
            assertTrue(cls.getSimpleName(), Config.get(Host.app()).getAggregationTime() > 0);
            Host.idle();
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsScreenWritesWhatConfigReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Config conf = Config.get(Host.app());
        // The leak alert starts off.
        assertFalse(conf.isBatteryLeakAlert());

        ((CheckBoxPreference) settings.findPreference(Host.app().getString(R.string.leak_alert_key))).setChecked(true);
        ((ListPreference) settings.findPreference("battery_leak_alert_threshold")).setValue("2");
        ((ListPreference) settings.findPreference("battery_leak_frequency")).setValue("43200000");
        ((CheckBoxPreference) settings.findPreference("battery_leak_ignore_system_app")).setChecked(false);

        // Each changed preference must show through Config: "2" as a threshold of 2.0 and
        // "43200000" as 12 hours.
        assertTrue(conf.isBatteryLeakAlert());
        assertEquals(2f, conf.getBatteryAlertThreshold(), 0.001f);
        assertEquals(12 * HOUR, conf.getAnalysisFrequency());
        assertFalse(conf.isBatteryLeakAlertIgnoreSysApp());
    }

    /**
     * Sends a battery change and then calls Host.idle, so the receiver has run before the caller
     * continues.
     */
    private static void sendBattery(int level, int voltage, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void batteryBroadcastsBecomeRecordsAndTheAveragesOfAReport() {
        DbHelper db = DbHelper.getInstance(Host.app());
        sendBattery(100, 4200, 300);
        BatteryInfo first = db.getBatteryInfos().get(0);
        // Backdating the first record by two hours makes the drop to 80 take two hours.
        first.created -= 2 * HOUR;
        db.updateBatteryInfo(first);

        sendBattery(80, 4000, 320);
        // The repeat at the same level is skipped by the recorder, so only two records exist.
        sendBattery(80, 4000, 320);

        assertEquals(2, db.getBatteryInfos().size());
        Config conf = Config.get(Host.app());
        // A 20-point drop in 2 hours gives 100 points in 10 hours; voltage and temperature are the
        // means of the two readings, (4200+4000)/2 and (300+320)/2.
        assertEquals(10 * HOUR, conf.getAvgBatteryTimeLife(), 60 * 1000);
        assertEquals(4100f, conf.getAvgVoltage(), 0.01f);
        assertEquals(310f, conf.getAvgTemperature(), 0.01f);
    }

    /**
     * Writes a record straight to the database without the receiver; type 0 is a level reading, 1
     * a shutdown and 2 a boot, as BatteryRecorder writes them.
     */
    private static void record(int type, int level, long created, int voltage, int temperature) {
        BatteryInfo info = new BatteryInfo();
        info.type = type;
        info.level = level;
        info.voltage = voltage;
        info.temperature = temperature;
        info.scale = 100;
        info.created = created;
        DbHelper.getInstance(Host.app()).insertBatteryInfo(info);
    }

    @Test
    public void estimateLeavesOutShutdownsShortDropsAndLongGaps() {
        Device device = new Device();
        record(0, 100, 0, 4200, 300);
        record(1, 0, HOUR, 0, 0);
        record(2, 0, 2 * HOUR, 0, 0);
        record(0, 80, 3 * HOUR, 4000, 320);
        // The three hours from 100 to 80 include the hour between shutdown and boot; leaving that
        // hour out gives a 20-point drop over 2 hours, the asserted 10 hours.
        assertTrue(BatteryStatUtil.estimateMyBatteryLife(Host.app(), device));
        assertEquals(10 * HOUR, device.mTimelife, 1000);
        assertEquals(4100f, device.mVoltage, 0.01f);
        assertEquals(310f, device.mTemperature, 0.01f);

        // A 3-point drop and a 95-hour gap are added; the test expects neither to move the
        // estimate from 10 hours.
        record(0, 77, 5 * HOUR, 3900, 330);
        record(0, 50, 100 * HOUR, 3700, 340);
        BatteryStatUtil.estimateMyBatteryLife(Host.app(), device);
        assertEquals(10 * HOUR, device.mTimelife, 1000);
    }

    @Test
    public void noFallingPairMeansNoEstimate() {
        // The level only rises, from 50 to 90, so there is no falling pair to estimate from.
        record(0, 50, 0, 3700, 300);
        record(0, 90, 3 * HOUR, 4100, 300);
        assertFalse(BatteryStatUtil.estimateMyBatteryLife(Host.app(), new Device()));
    }
}
