/*
 * Lets the user edit the power-usage list filter: onCreate copies the usage type, time range, app
 * count and three app-kind checkboxes from Config into the widgets, OK writes each widget back
 * into Config and finishes with RESULT_OK, and Cancel finishes without writing anything. The
 * app-count seek bar works in steps rather than counts. appCount2AppIndex and appIndex2AppCount
 * convert between the two, with the top step standing for all apps, and setAppCountText keeps the
 * label in step with the bar.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrolia.bstats.util.Config;

public class PowerStatFilter extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Config mConf;

	private Spinner mSpinnerType;

	private Spinner mSpinnerSince;

	private SeekBar mSeekAppCount;

	private TextView mTextAppCount;

	private CheckBox mCheckSysProc;

	private CheckBox mCheckSysApps;

	private CheckBox mCheckUserApps;

	private CheckBox mCheckShowDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConf = Config.get(this);

		setContentView(R.layout.dialog_power_stat_filter);

		mSpinnerType = (Spinner) findViewById(R.id.spinner_type);
		mSpinnerSince = (Spinner) findViewById(R.id.spinner_since);
		mSeekAppCount = (SeekBar) findViewById(R.id.seek_app_count);
		mTextAppCount = (TextView) findViewById(R.id.text_app_count);
		mCheckSysProc = (CheckBox) findViewById(R.id.check_sys_proc);
		mCheckSysApps = (CheckBox) findViewById(R.id.check_sys_apps);
		mCheckUserApps = (CheckBox) findViewById(R.id.check_user_apps);
		mCheckShowDetails = (CheckBox) findViewById(R.id.check_show_details);

		mSpinnerType.setSelection(mConf.getUsageType());
		mSpinnerSince.setSelection(mConf.getSinceFilter());
		// The max must be set before the progress, since a seek bar clamps its progress to the
		// current max.
		mSeekAppCount.setMax(mConf.getAppCountStep());
		mSeekAppCount.setProgress(appCount2AppIndex(mConf.getAppCount()));
		// The change listener is attached only further down, so this first label has to be set by
		// hand.
		setAppCountText(mSeekAppCount.getProgress());
		mCheckSysApps.setChecked(mConf.isSysApp());
		mCheckSysProc.setChecked(mConf.isSysProc());
		mCheckUserApps.setChecked(mConf.isUserApp());
		mCheckShowDetails.setChecked(mConf.isShowDetails());

		findViewById(R.id.action_ok).setOnClickListener(this);
		findViewById(R.id.action_cancel).setOnClickListener(this);
		mSeekAppCount.setOnSeekBarChangeListener(this);

	}

	/**
	 * Step 3 gives a label for 5 + 5 * 3 = 20 apps, while the top step shows the all-apps text
	 * instead of a number.
	 */
	private void setAppCountText(int step) {
		if (step == mConf.getAppCountStep()) {
			mTextAppCount.setText(R.string.stat_show_all_apps);
		} else {
			String label = getString(R.string.stat_show_apps, 5 + 5 * step);
			mTextAppCount.setText(label);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.action_ok:
			onOk();
			break;
		case R.id.action_cancel:
			onCancel();
			break;
		}

	}

	private void onOk() {
		mConf.setUsageType(mSpinnerType.getSelectedItemPosition());
		mConf.setSinceFilter(mSpinnerSince.getSelectedItemPosition());
		mConf.setAppCount(appIndex2AppCount(mSeekAppCount.getProgress()));
		mConf.setSysApp(mCheckSysApps.isChecked());
		mConf.setSysProc(mCheckSysProc.isChecked());
		mConf.setUserApp(mCheckUserApps.isChecked());
		mConf.setShowDetails(mCheckShowDetails.isChecked());
		this.setResult(Activity.RESULT_OK);
		finish();
	}

	private int appIndex2AppCount(int appIndex) {
		if (appIndex == mConf.getAppCountStep()) {
			// -1 stands for all apps, and appCount2AppIndex maps any negative count back to the
			// top step.
			return -1;
		} else {
			return 5 + 5 * appIndex;
		}
	}

	private int appCount2AppIndex(int appCount) {
		if (appCount < 0) {
			return mConf.getAppCountStep();
		} else {
			// Integer division rounds down, so a count of 20 gives step 3, 5 gives step 0 and 12
			// gives step 1.
			return appCount / 5 - 1;
		}
	}

	/**
	 * Leaves Config untouched, and the result stays at the activity default.
	 */
	private void onCancel() {
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setAppCountText(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
