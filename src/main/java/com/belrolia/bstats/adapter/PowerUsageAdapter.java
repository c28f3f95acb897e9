package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Config;

import java.util.List;

/**
 * Rows of one usage type: each shows its figure of that type as a share of the total and as a bar
 * against the largest.
 */
public class PowerUsageAdapter extends UsageStatAdapter {

    private final int mUsageType;

    public PowerUsageAdapter(Context context, List<UsageStat> data, int usageType) {
        super(context, data);
        mUsageType = usageType;
    }

    /**
     * The figure that a list of the given type ranks and draws a row by: a time in ms, bytes for
     * the network, and the power charged for the battery types.
     */
    public static double figure(int usageType, UsageStat usageStat) {
        switch (usageType) {
            case Config.CPU_USAGE:
                return usageStat.cpuTime;
            case Config.NETWORK_USAGE:
                return usageStat.tcpBytesReceived + usageStat.tcpBytesSent;
            case Config.GPS_USAGE:
                return usageStat.gpsTime;
            case Config.SENSOR_USAGE:
                return usageStat.sensorTime;
            case Config.WAKELOCK_USAGE:
                return usageStat.wakeLockTime;
            case Config.WAKELOCK_FULL_USAGE:
                return usageStat.wakeLockFullTime;
            case Config.WAKELOCK_WINDOW_USAGE:
                return usageStat.wakeLockWindowTime;
            default:
                return usageStat.value;
        }
    }

    @Override
    protected void bindUsageStat(ViewHolder holder, UsageStat usageStat) {
        if (usageStat.icon == null) {
            holder.icon.setImageResource(android.R.drawable.btn_star);
        } else {
            holder.icon.setImageDrawable(usageStat.icon);
        }
        holder.title.setText(usageStat.name);

        double figure = figure(mUsageType, usageStat);
        holder.text1.setText(getContext().getString(R.string.percentage, figure * 100 / getTotal()) + "%");
        holder.graph.setValues(new double[] { figure }, getMax());
        bindUsageStatDetails(holder, usageStat);
    }
}
