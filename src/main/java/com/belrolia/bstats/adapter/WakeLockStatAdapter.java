/*
 * Binds each wake-lock UsageStat row: its icon, or the system star when it has none, its name, and
 * a summary made of the localized wake-lock label followed by the formatted wake-lock time. The
 * extra text line and the graph are hidden.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

public class WakeLockStatAdapter extends UsageStatAdapter {

    String prefix;
    public WakeLockStatAdapter(Context context, List<UsageStat> data) {
        super(context,data);

        prefix = context.getString(R.string.usage_type_wake_lock) + ": ";
    }

    @Override
    protected void bindUsageStat(ViewHolder holder, UsageStat usageStat) {

		if (usageStat.icon == null) {
            holder.icon.setImageResource(android.R.drawable.btn_star);
		} else {
			holder.icon.setImageDrawable(usageStat.icon);
		}

        holder.title.setText(usageStat.name);
        hideText1(holder);
        hideGraph(holder);
       
            // Set on every bind regardless of the show-details flag.
            holder.summary.setText(prefix + Util.formatElapsedTime(getContext(), usageStat.wakeLockTime));

       

    }

}
