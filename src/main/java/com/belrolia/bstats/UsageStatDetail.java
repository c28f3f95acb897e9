/*
 * An Android activity that shows the battery-usage breakdown for one power consumer, built
 * entirely from intent extras: a parcel describing the consumer, parallel arrays of detail label
 * ids and values, and optional parallel arrays of saving keys and values. onCreate calls
 * createDetails, which resolves the icon and name and then fills three areas in order: detail
 * rows, the list of packages sharing the uid, and the control buttons that suit the drain type.
 * For app entries each detail row sets the local figure beside a cloud average read from the
 * database and colours the two by which is larger. A receiver registered in onStart and
 * unregistered in onStop rebuilds the rows whenever a cloud update broadcast arrives. Control
 * buttons carry an action code in their tag, and onClick routes it through doAction to a settings
 * screen, the app details screen or a report dialog that writes its answers onto the parcel before
 * upload.
 */
package com.belrolia.bstats;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.anttek.common.utils.Intents;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.Util;

/**
 * The activity is the click listener for every control button built below; the action is chosen by
 * the Integer tag set on each button, not by the view id, so one listener serves all rows.
 */
public class UsageStatDetail extends SherlockActivity implements View.OnClickListener {
    /**
     * EXTRA_DETAIL_TYPES and EXTRA_DETAIL_VALUES are read as parallel arrays: entry i of the types
     * is a string resource id that serves both as the row label and as the selector for how entry
     * i of the values is formatted.
     */
    public static final String EXTRA_SIPPER = "sipper";
    public static final String EXTRA_DETAIL_TYPES = "types";
    public static final String EXTRA_DETAIL_VALUES = "values";
    public static final String EXTRA_USAGE_SINCE = "since";
    public static final String EXTRA_TOTAL = "total";
    /**
     * Parallel arrays again: string resource ids and amounts listed under each saving control by
     * fillSavingSection.
     */
    public static final String EXTRA_SAVING_KEYS = "saving_keys";
    public static final String EXTRA_SAVING_VALUES = "saving_values";

    public static final int USAGE_SINCE_UNPLUGGED = 1;
    public static final int USAGE_SINCE_RESET = 2;

    /**
     * Action codes stored as button tags and matched by value in doAction, so these six and the
     * private ACTION_SEND_REPORT must stay distinct.
     */
    public static final int ACTION_DISPLAY_SETTINGS = 1;
    public static final int ACTION_WIFI_SETTINGS = 2;
    public static final int ACTION_BLUETOOTH_SETTINGS = 3;
    public static final int ACTION_WIRELESS_SETTINGS = 4;
    public static final int ACTION_APP_DETAILS = 5;
    public static final int ACTION_LOCATION_SETTINGS = 6;
    
    private static final int ACTION_SEND_REPORT = 7;
    
    /**
     * Looked up by DrainType ordinal in getDescriptionForDrainType: the entry at position n is
     * used for the type whose ordinal is n, so the order here and the enum order go together, and
     * an ordinal of 7 or more falls outside the array.
     */
    private static int[] sDrainTypeDesciptions = new int[] {
            R.string.battery_desc_standby, R.string.battery_desc_radio,
            R.string.battery_desc_voice, R.string.battery_desc_wifi,
            R.string.battery_desc_bluetooth, R.string.battery_desc_display,
            R.string.battery_desc_apps };

    private ActionBar mActionBar;

    private PackageManager mPm;
    private Config mConf;
    /**
     * Taken from the extras in createDetails; the report dialog later writes comment, reporter and
     * usage scheme onto this same object before it is uploaded.
     */
    BatterySipperParcel mSipper;
    private Drawable mAppIcon;
    private CharSequence mAppName;
    /**
     * Percentage copied from the parcel; fillControlsSection offers the radio control for a CELL
     * entry only when it is above 10.
     */
    private double mNoCoverage;
    private int mUid;
    /**
     * Filled by fillPackagesSection from the uid; the app-details action reads its first element.
     */
    private String[] mPackages;
    private DrainType mDrainType;
    private int[] mTypes;
    private double[] mValues;
    /**
     * True only for the APP drain type; it decides whether the cloud column and both column titles
     * are shown.
     */
    private boolean mShowCloudStat;
    /**
     * Set inside fillDetailsSection and read by fillControlsSection, so details must be filled
     * before controls.
     */
    private boolean mUsesGps;

    private ViewGroup mDetailsParent;
    private ViewGroup mControlsParent;
    private ViewGroup mAvgDetailsView;
    private TextView mLocalLableView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_usage_stat_details);

        BattrStatPlusApp.setupAd(this);
        
        // The package manager, config and action bar must be assigned before createDetails, which
        // uses all three.
        mPm = getPackageManager();
        mConf = Config.get(this);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        createDetails();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Registered in onStart and removed in onStop, so cloud updates refresh the rows only
        // while the activity is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BattrDataPusher.ACTION_CLOUD_UPDATE);
        registerReceiver(mCloudBroadcastReceiver, intentFilter);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Matches the registration in onStart; unregistering a receiver that was not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(mCloudBroadcastReceiver);
    }

    /**
     * Reads the extras, resolves what to show in the action bar, sets the column labels and then
     * builds the three content areas in an order that later steps depend on.
     */
    private void createDetails() {
        Bundle args = getIntent().getExtras();

        // The parcel is required; every field below is copied from it, and the rest of the class
        // reads these copies.
        mSipper = (BatterySipperParcel) args.getParcelable(EXTRA_SIPPER);
        mUid = mSipper.uid;
        mDrainType = mSipper.drainType;
        mShowCloudStat = DrainType.APP.equals(mDrainType);
        mNoCoverage = mSipper.noCoveragePercent;

        // Resolve app icon
        String packageName = mSipper.defaultPackageName;
        int iconId = mSipper.iconId;
        // A package name wins over an icon id. The subtitle, e.g. "com.example.app (10053)", is
        // set before the lookup so it appears even when the package is not installed; in that case
        // the exception is swallowed and icon and name stay null for the fallbacks below.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                mActionBar.setSubtitle(String.format("%s (%s)", packageName, mUid));
                PackageInfo pkgInfo = mPm.getPackageInfo(packageName, 0);
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                if (appInfo != null) {
                    mAppIcon = appInfo.loadIcon(mPm);
                    mAppName = appInfo.loadLabel(mPm);
                }
            } catch (NameNotFoundException e) {
            }
        } else if (iconId != 0) {
            mAppIcon = getResources().getDrawable(iconId);
        }

        // Fallbacks: the parcel's own name when no label was loaded, then the platform default
        // activity icon, so the action bar never receives a null icon.
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = mSipper.name;
        }

        if (mAppIcon == null) {
            mAppIcon = mPm.getDefaultActivityIcon();
        }

        // Either array may be absent; fillDetailsSection then builds no rows.
        mTypes = args.getIntArray(EXTRA_DETAIL_TYPES);
        mValues = args.getDoubleArray(EXTRA_DETAIL_VALUES);

        // Set title and icon
        mActionBar.setTitle(mAppName);
        mActionBar.setIcon(mAppIcon);

        mDetailsParent = (ViewGroup) findViewById(R.id.details);
        mControlsParent = (ViewGroup) findViewById(R.id.controls);

        mLocalLableView = (TextView) findViewById(R.id.detail_title_local);

        // For non-app entries there is no cloud average, so both column titles are hidden.
        if (!mShowCloudStat) {
            mLocalLableView.setVisibility(View.GONE);
            findViewById(R.id.detail_title_cloud).setVisibility(View.GONE);
        }

        // getInt returns 0 when the key is absent, so a missing usage type also gets the average
        // label. Only BATTERY_USAGE_AVG and LEAK_BATTERY select it.
        int usageType = args.getInt(UsageStatActivity.EXTRA_USAGE_TYPE);
        if (usageType == Config.LEAK_BATTERY
            || usageType == Config.BATTERY_USAGE_AVG) {
            mLocalLableView.setText(R.string.local_avg);
        } else {
            mLocalLableView.setText(R.string.local);
        }

        // Order matters: fillDetailsSection sets mUsesGps, which fillControlsSection reads to
        // decide on the location control, and fillPackagesSection stores mPackages for the
        // app-details action.
        fillDetailsSection();
        fillPackagesSection(mUid);
        fillControlsSection(mUid);
    }
    
    /**
     * The value is passed as the format argument of the percentage string resource and a literal
     * "%" is appended here, so the sign comes from this method rather than from the resource.
     */
    private String formatBatteryUsage(double value) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.percentage, value)).append("%");
        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_stat_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including unknown items, returns true and so consumes the selection.
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_item_trusted_app) {
            // Entries with uid 0 are not added to the trusted list and get no toast; others are
            // stored through DbHelper and confirmed with a short toast.
            if (mSipper.uid != 0) {
                TrustApp ta = TrustApp.from(mSipper);
                DbHelper.getInstance(this).addTrustApp(ta);
                Toast.makeText(this, R.string.app_added_to_trusted_list, Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.menu_item_batterysaver) {
            Intents.launchOrIntroduceApp(this,
                    R.string.battery_saver_name,
                    R.string.battery_saver_desc,
                    R.string.battery_saver_pkg_free,
                    R.string.battery_saver_pkg_pro);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every button that registers this listener sets an Integer tag first; a view without one
        // would fail when the null tag is unboxed.
        doAction((Integer) view.getTag());
    }

    /**
     * Uses the first package of the uid as stored by fillPackagesSection; the only caller is the
     * ACTION_APP_DETAILS button.
     */
    private void startApplicationDetailsActivity() {
        String packageName = mPackages[0];
        handleManage(packageName);
    }

    /**
     * Tries the public application-details settings action first; only if starting it throws does
     * it fall back to the explicit settings component with a "pkg" extra. Failures in either
     * attempt are only logged, and a null package name does nothing.
     */
    private void handleManage(String packageName) {
        if (packageName != null) {
            boolean bManage = false;
            try {
                Intent intent = new Intent(android.provider.Settings.
                        ACTION_APPLICATION_DETAILS_SETTINGS);
                // The data URI takes the form "package:com.example.app", which the details
                // settings screen uses to pick the app.
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                bManage = true;
            } catch (Throwable e) { 
                BattrStatPlusApp.print(e);
            }
            if (!bManage) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
                    intent.putExtra("pkg", packageName);
                    startActivity(intent);
                } catch (Throwable e) {
                    BattrStatPlusApp.print(e);
                }
            }
        }
    }
    
    /**
     * Assigned in onCreateDialog and read by the positive-button listener when the user confirms.
     */
    private EditText mReporterView;
    private CheckBox mAnonynousView;
    private EditText mCommentView;
    private Spinner mSpinnerView;
    
    /**
     * Shown through showDialog, which creates the dialog on first use and reuses it afterwards, so
     * the Config values below are loaded only once per activity instance.
     */
    private static final int DIALOG_COMMENT = 1000;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_COMMENT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_app_comment, null);

            mReporterView = (EditText) dialogView.findViewById(R.id.editName);
            mAnonynousView = (CheckBox) dialogView.findViewById(R.id.checkAnonymous);
            mCommentView = (EditText) dialogView.findViewById(R.id.editComment);
            mSpinnerView = (Spinner) dialogView.findViewById(R.id.spinner_usage_type);

            // The checkbox and reporter name start from the saved config; an anonymous reporter
            // starts with the name field disabled.
            mAnonynousView.setChecked(mConf.isAnanymousReporter());
            mReporterView.setText(mConf.getReporter());
            if (mConf.isAnanymousReporter()) {
                mReporterView.setEnabled(false);
            }
            // Keeps the name field enabled exactly while the anonymous box is unchecked.
            mAnonynousView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mReporterView.setEnabled(!isChecked);
                }
            });
            
            builder.setView(dialogView)
            // Add action buttons
                    .setPositiveButton(R.string.battery_action_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // When anonymous, the reporter is replaced by an empty string before
                            // being saved, so both the flag and the blank name are written back to
                            // the config.
                            String reporter = mReporterView.getText().toString();
                            if (mAnonynousView.isChecked())
                                reporter = "";
                            
                            mConf.setAnanymousReporter(mAnonynousView.isChecked());
                            mConf.setReporter(reporter);
                            
                            String comment = mCommentView.getText().toString();

                            mSipper.comment = comment;
                            mSipper.reporter = reporter;
                            // Stores the spinner's zero-based position, so the meaning of
                            // usageScheme depends on the order of the spinner's entries.
                            mSipper.usageScheme = mSpinnerView.getSelectedItemPosition();

                            // Upload the report
                            BattrDataPusher.uploadData(getApplicationContext(), mSipper);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            dialog = builder.create();
        } else {
            // Any other dialog id goes to the default handling.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Unknown codes fall through the switch and do nothing; the report action opens the comment
     * dialog instead of starting an activity.
     */
    private void doAction(int action) {
        switch (action) {
            case ACTION_DISPLAY_SETTINGS:
                startIntentForAction(Settings.ACTION_DISPLAY_SETTINGS);
                break;
            case ACTION_WIFI_SETTINGS:
                startIntentForAction(Settings.ACTION_WIFI_SETTINGS);
                break;
            case ACTION_BLUETOOTH_SETTINGS:
                startIntentForAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case ACTION_WIRELESS_SETTINGS:
                startIntentForAction(Settings.ACTION_WIRELESS_SETTINGS);
                break;
            case ACTION_APP_DETAILS:
                startApplicationDetailsActivity();
                break;
            case ACTION_LOCATION_SETTINGS:
                startIntentForAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;

            case ACTION_SEND_REPORT:
                showDialog(DIALOG_COMMENT);
                break;
        }
    }

    /**
     * Starts an implicit settings intent; any failure, such as no activity handling the action, is
     * logged instead of crashing the activity.
     */
    private void startIntentForAction(String action) {
        Intent intent = new Intent(action);
        try {
            startActivity(intent);
        } catch (Throwable e) {
            BattrStatPlusApp.print(e);
        }
    }   

    /**
     * Builds one row per detail type. It runs during creation and again for each cloud broadcast,
     * each time looking up the cloud average for the default package name, which may be null when
     * none is stored.
     */
    private void fillDetailsSection() {
        LayoutInflater inflater = getLayoutInflater();
        
        DbHelper dbHelper = DbHelper.getInstance(this);
        AvgApp avgApp = dbHelper.getAvgApp(mSipper.defaultPackageName);
        boolean avgAppAvail = avgApp != null;

        // The arrays are parallel; the loop is bounded by the types length, so the values must
        // have at least as many entries. Existing rows are removed first so a refresh replaces
        // rather than duplicates them.
        if (mTypes != null && mValues != null) {
            mDetailsParent.removeAllViews();
            for (int i = 0; i < mTypes.length; i++) {
                // Each row starts with no cloud value and the default colour pair; only a
                // successful comparison below replaces them.
                boolean nullCloudValue = true;
                String label = getString(mTypes[i]);
                String value = null;
                String valueCloud = null;
                ColorPair colorPair = new ColorPair();
                
                // A row appears when either the local or the cloud figure is positive, so a local
                // 0 with a cloud 2.3 still shows both. The larger side gets the strong colour:
                // local 4.0 against cloud 2.5 gives local l5 and cloud l1, while equal figures
                // fall to the else branch and give local l1, cloud l5.
                if (mTypes[i] == R.string.battery_usage) {
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageBattery > 0f)) {
                        value = formatBatteryUsage(mValues[i]);
                        
                        if (avgAppAvail) {
                            valueCloud = formatBatteryUsage(avgApp.mUsageBattery);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageBattery) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_data_recv) {
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageDataReceived > 0f)) {
                        value = Util.formatBytes(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatBytes(this, avgApp.mUsageDataReceived);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageDataReceived) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_data_send) {
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageDataSent > 0f)) {
                        value = Util.formatBytes(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatBytes(this, avgApp.mUsageDataSent);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageDataSent) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_no_coverage) {
                    // Local only, floored to a whole percent: 37.8 becomes "37%". No cloud
                    // comparison, so the row keeps the default colours.
                    if (mValues[i] > 0) {
                        value = String.format("%d%%", (int) Math.floor(mValues[i]));
                    }
                } else if (mTypes[i] == R.string.start_count) {
                    // The cast truncates, so 5.0 is shown as "5"; a zero count gives no row.
                    if (mValues[i] > 0) {
                        value = "" + (int) mValues[i];
                    }
                } else if (mTypes[i] == R.string.usage_type_gps) {
                    // mUsesGps becomes true when either the local or the cloud GPS time is
                    // positive, so the location control can be offered even with no local GPS
                    // time.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageGps > 0f)) {
                        mUsesGps = true;
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageGps);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageGps) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_cpu) {
                    // The remaining time-based types from here to the sensor branch follow the
                    // same pattern, each comparing the local value with its matching AvgApp field
                    // and formatting both as elapsed time.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageCpu > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageCpu);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageCpu) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_cpu_foreground) {
                    // Foreground CPU time against the average foreground figure.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageCpuForeground > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageCpuForeground);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageCpuForeground) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_wake_lock) {
                    // Partial wake lock time against the average wake lock figure.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageWakelock > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageWakelock);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageWakelock) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_full_wake_lock) {
                    // Full wake lock time against its own average field.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageFullWakelock > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageFullWakelock);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageFullWakelock) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_window_wake_lock) {
                    // Window wake lock time against its own average field.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageWindowWakelock > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageWindowWakelock);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageWindowWakelock) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_wifi_running) {
                    // Wi-Fi running time against its own average field.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageWifiRunning > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageWifiRunning);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageWifiRunning) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_type_sensor) {
                    // Sensor time against its own average field.
                    if (mValues[i] > 0
                            || (avgAppAvail && avgApp.mUsageSensor > 0f)) {
                        value = Util.formatElapsedTime(this, mValues[i]);

                        if (avgAppAvail) {
                            valueCloud = Util.formatElapsedTime(this, avgApp.mUsageSensor);
                            nullCloudValue = false;

                            if (mValues[i] > avgApp.mUsageSensor) {
                                colorPair.colorLocalId = R.color.stat_local_l5;
                                colorPair.colorCloudId = R.color.stat_cloud_l1;
                            } else {
                                colorPair.colorLocalId = R.color.stat_local_l1;
                                colorPair.colorCloudId = R.color.stat_cloud_l5;
                            }
                        }
                    }
                } else if (mTypes[i] == R.string.usage_time) {
                    // Usage time has no cloud counterpart; it is shown only when positive.
                    if (mValues[i] > 0) {
                        value = Util.formatElapsedTime(this, mValues[i]);
                    }
                } else {
                    // Any other type id is treated as a local elapsed time with no comparison.
                    if (mValues[i] > 0) {
                        value = Util.formatElapsedTime(this, mValues[i]);
                    }
                }

                // A null value means neither side was positive, so the row is skipped; the number
                // of rows can therefore be smaller than the number of types.
                if (value != null) {
                    ViewGroup item = (ViewGroup) inflater.inflate(
                            R.layout.item_power_usage_detail_text, null);
                    mDetailsParent.addView(item);

                    TextView labelView = (TextView) item.findViewById(R.id.label);
                    TextView valueView = (TextView) item.findViewById(R.id.value);
                    TextView valueCloudView = (TextView) item.findViewById(R.id.value_cloud);

                    labelView.setText(label);
                    valueView.setText(value);
                    // Without cloud data the local cell keeps the default l3 colour.
                    valueView.setBackgroundColor(getResources().getColor(colorPair.colorLocalId));

                    // A missing average shows "n/a" on the default stat_na colour; for non-app
                    // entries the cloud cell is hidden entirely.
                    if (mShowCloudStat) {
                        if (nullCloudValue) {
                            valueCloudView.setText("n/a");
                            valueCloudView.setBackgroundColor(getResources().getColor(colorPair.colorCloudId));
                        } else {
                            valueCloudView.setText(valueCloud);
                            valueCloudView.setBackgroundColor(getResources().getColor(colorPair.colorCloudId));
                        }
                    } else {
                        valueCloudView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reads the saving extras on every call and appends one row per positive amount to the given
     * parent, so each saving control gets its own copy of the rows.
     */
    private void fillSavingSection(ViewGroup parent) {
        LayoutInflater inflater = getLayoutInflater();
        Bundle args = getIntent().getExtras();
        int[] keys = args.getIntArray(EXTRA_SAVING_KEYS);
        double[] values = args.getDoubleArray(EXTRA_SAVING_VALUES);
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                // Zero or negative amounts are skipped and get no row.
                if (values[i] <= 0)
                    continue;
                String label = getString(keys[i]);
                String value = null;

                // Network usage is shown as a byte size followed by the per-month suffix; every
                // other key is shown as elapsed time.
                if (keys[i] == R.string.saving_network_usage) {
                    // Network usage
                    StringBuilder builder = new StringBuilder();
                    builder.append(Util.formatBytes(this, values[i]));
                    builder.append(getString(R.string.per_month));
                    value = builder.toString();
                } else {
                    value = Util.formatElapsedTime(this, values[i]);
                }
                ViewGroup item = (ViewGroup) inflater.inflate(
                        R.layout.item_power_saving_detail_text, null);
                parent.addView(item);
                TextView labelView = (TextView) item.findViewById(R.id.label);
                TextView valueView = (TextView) item.findViewById(R.id.value);

                labelView.setText(label);
                valueView.setText(value);
            }
        }
    }

    /**
     * Chooses controls by drain type. CELL gets the radio control only above 10 percent without
     * coverage, so 12.5 qualifies and exactly 10 does not; Wi-Fi, Bluetooth and screen always get
     * one; an app gets the report and details controls when its uid has packages, plus a location
     * control when GPS use was found. Types not listed get none.
     */
    private void fillControlsSection(int uid) {
        boolean noControl = true;
        String[] packages = mPm.getPackagesForUid(uid);
        switch (mDrainType) {
            case CELL:
                if (mNoCoverage > 10) {
                    addSavingControl(R.string.radio_controls_title, R.string.battery_sugg_radio,
                            ACTION_WIRELESS_SETTINGS);
                    noControl = false;
                }
                break;
            case WIFI:
                addSavingControl(R.string.wifi_settings, R.string.battery_sugg_wifi,
                        ACTION_WIFI_SETTINGS);
                noControl = false;
                break;
            case BLUETOOTH:
                addSavingControl(R.string.bluetooth_settings, R.string.battery_sugg_bluetooth_basic,
                        ACTION_BLUETOOTH_SETTINGS);
                noControl = false;
                break;
            case SCREEN:
                addSavingControl(R.string.display_settings, R.string.battery_sugg_display,
                        ACTION_DISPLAY_SETTINGS);
                noControl = false;
                break;
            case APP:
                if (packages != null) {
                    // The report control is added before the app-details control, so it appears
                    // above it.
                    addSharingControl();
                    addSavingControl(R.string.battery_action_app_details,
                            R.string.battery_sugg_apps_info,
                            ACTION_APP_DETAILS);
                    noControl = false;
                }
                if (mUsesGps) {
                    // Uses addControl rather than addSavingControl, so no saving rows are attached
                    // to the location control.
                    addControl(R.string.location_settings_title, R.string.battery_sugg_apps_gps,
                            ACTION_LOCATION_SETTINGS);
                    noControl = false;
                }
                break;
        }
        // Hides the whole controls area when no branch added anything.
        if (noControl) {
            mControlsParent.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a plain button-and-summary row whose tag later selects the action in doAction.
     */
    private void addControl(int titleId, int summaryId, int actionId) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup item = (ViewGroup) inflater.inflate(
                R.layout.item_power_usage_action, null);
        mControlsParent.addView(item);

        Button actionButton = (Button) item.findViewById(R.id.action_button);
        TextView summary = (TextView) item.findViewById(R.id.summary);

        actionButton.setText(titleId);
        summary.setText(summaryId);

        actionButton.setOnClickListener(this);
        actionButton.setTag(actionId);
    }

    /**
     * Like addControl, but its layout holds a saving area that is filled from the extras before
     * the row is attached.
     */
    private void addSavingControl(int titleId, int summaryId, int actionId) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup item = (ViewGroup) inflater.inflate(
                R.layout.item_power_saving_action, null);
        fillSavingSection((ViewGroup) item.findViewById(R.id.saving));
        mControlsParent.addView(item);

        Button actionButton = (Button) item.findViewById(R.id.action_button);
        TextView summary = (TextView) item.findViewById(R.id.summary);

        actionButton.setText(titleId);
        summary.setText(summaryId);

        actionButton.setOnClickListener(this);
        actionButton.setTag(actionId);
    }
    
    /**
     * Adds the report row; its button is tagged ACTION_SEND_REPORT, so clicking it opens the
     * comment dialog through doAction.
     */
    private void addSharingControl() {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup item = (ViewGroup) inflater.inflate(
                R.layout.item_power_sharing_action, null);

        mAvgDetailsView = (ViewGroup) item.findViewById(R.id.avg_details);
        boolean hasData = true;
        
        mControlsParent.addView(item);

        Button actionButton = (Button) item.findViewById(R.id.action_button);
        TextView summary = (TextView) item.findViewById(R.id.summary);

        actionButton.setText(hasData ? R.string.battery_action_update : R.string.battery_action_report);
        summary.setText(R.string.battery_action_report_info);

        actionButton.setOnClickListener(this);
        actionButton.setTag(ACTION_SEND_REPORT);
    }

    /**
     * Hides both the title and the list; the null checks let a layout without these views pass
     * without error.
     */
    private void removePackagesSection() {
        View titleView = findViewById(R.id.packages_section_title);
        if (titleView != null)
            titleView.setVisibility(View.GONE);
        View packagesView = findViewById(R.id.packages_section);
        if (packagesView != null)
            packagesView.setVisibility(View.GONE);
    }
    
    /**
     * The list is shown only for a uid of 1 or more that maps to at least two packages; a uid with
     * one package or none gets no list.
     */
    private void fillPackagesSection(int uid) {
        if (uid < 1)
            removePackagesSection();
        else {
            ViewGroup packagesParent = (ViewGroup) findViewById(R.id.packages_section);
            if (packagesParent != null) {
                LayoutInflater inflater = getLayoutInflater();
                // mPackages is stored even when the list is then hidden, so the app-details action
                // can still use its first entry.
                mPackages = mPm.getPackagesForUid(uid);
                if (mPackages == null || mPackages.length < 2)
                    removePackagesSection();
                else {
                    for (int i = 0; i < mPackages.length; i++) {
                        try {
                            ApplicationInfo appInfo = mPm.getApplicationInfo(mPackages[i], 0);
                            CharSequence label = appInfo.loadLabel(mPm);
                            // mPackages keeps the package names; the row shows the label where
                            // one was found. An entry whose lookup fails gets no row.
                            ViewGroup item = (ViewGroup) inflater.inflate(
                                    R.layout.item_power_usage_package, null);
                            packagesParent.addView(item);
                            TextView labelView = (TextView) item.findViewById(R.id.label);
                            labelView.setText(label != null ? label : mPackages[i]);
                        } catch (NameNotFoundException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the description by the drain type's ordinal from the table above.
     */
    private String getDescriptionForDrainType() {
        return getResources().getString(sDrainTypeDesciptions[mDrainType.ordinal()]);
    }
    
    /**
     * A single instance so the same object is registered in onStart and unregistered in onStop.
     */
    CloudBroadcastReceiver mCloudBroadcastReceiver = new CloudBroadcastReceiver();
    
    class CloudBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cloud update broadcast rebuilds the detail rows, which queries the stored
            // average again and recolours the comparison.
            Log.e("Battr", "CloudBroadcastReceiver.onReceive: "+ intent);
            fillDetailsSection();
        }
    }
    
    /**
     * Default colours for a row with no comparison: middle level l3 for the local cell and stat_na
     * for the cloud cell.
     */
    static class ColorPair {
        int colorLocalId = R.color.stat_local_l3;
        int colorCloudId = R.color.stat_na;
    }
}
