package com.belrolia.bstats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the usage list, which shows the type that Config holds.
 */
public class BattrStatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, UsageStatActivity.class));
		finish();
	}
}
