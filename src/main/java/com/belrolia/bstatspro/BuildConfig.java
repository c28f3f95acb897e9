package com.belrolia.bstatspro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
