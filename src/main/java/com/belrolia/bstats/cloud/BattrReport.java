package com.belrolia.bstats.cloud;

import java.util.ArrayList;

/**
 * What one upload sends: the device, when its specs are known, and the apps.
 */
public class BattrReport {
    public Device mDevice;
    public ArrayList<App> mApps = new ArrayList<App>();
}
