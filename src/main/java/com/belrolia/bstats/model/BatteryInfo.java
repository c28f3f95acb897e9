package com.belrolia.bstats.model;

/**
 * One row of the battery records. type 0 is a level record, 1 marks a shutdown and 2 the
 * following start.
 */
public class BatteryInfo {
	public long id;
	public int health;
	public int level;
	public int plugged;
	public int scale;
	public int status;
	public int temperature;
	public int voltage;
	public long created;
	public int type;
	public String technology;
}
