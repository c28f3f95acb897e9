package com.belrolia.bstats.model;

/**
 * What a usage entry charges the battery to. UsageStatDetail indexes its descriptions by
 * ordinal, so the order must stay.
 */
public enum DrainType {
	IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, APP
}
