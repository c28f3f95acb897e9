package com.belrolia.bstats.model;

import android.graphics.Bitmap;

/**
 * One row of the network list: the bytes an app sent and received, with their display texts.
 */
public class TrafficApp {
	public String name;
	public String pkgName;
	public Bitmap icon;
	public String upString;
	public String downString;
	public String totalString;
	public long upload;
	public long download;
	public long total;
}
