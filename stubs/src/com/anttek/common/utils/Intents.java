/*
 * Stand-in for the com.anttek.common utilities, which no registry serves: opens a companion app
 * when it is installed, and otherwise introduces it with a dialog that leads to its store page.
 */
package com.anttek.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Intents {

    public static void launchOrIntroduceApp(final Activity activity, int nameResId, int descResId,
            int freePkgResId, int proPkgResId) {
        final String freePkg = activity.getString(freePkgResId);
        for (String pkg : new String[] { activity.getString(proPkgResId), freePkg }) {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) {
                activity.startActivity(launch);
                return;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(nameResId)
                .setMessage(descResId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + freePkg)));
                        } catch (Exception e) {
                            // no store on this device
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
