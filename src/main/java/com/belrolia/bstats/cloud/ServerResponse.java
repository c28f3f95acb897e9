/*
 * Carries the server's error code, message and method along with the average app and device lists.
 * A new response starts with error 0 and both lists empty. The getters return the live lists, so a
 * parser fills them in place.
 */
package com.belrolia.bstats.cloud;

import java.util.ArrayList;

/**
 * The server's answer. Error 0 means success; the app and device lists are never null.
 */
public class ServerResponse {
    private int mError;
    private String mMessage;
    private String mMethod;
    private final ArrayList<AvgApp> mApps = new ArrayList<AvgApp>();
    private final ArrayList<AvgDevice> mDevices = new ArrayList<AvgDevice>();

    public ServerResponse() {
    }

    public ServerResponse(int error, String message) {
        mError = error;
        mMessage = message;
    }

    public int getError() {
        return mError;
    }

    public void setError(int error) {
        mError = error;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public ArrayList<AvgApp> getApps() {
        return mApps;
    }

    public ArrayList<AvgDevice> getDevices() {
        return mDevices;
    }

    @Override
    public String toString() {
        // mMethod is read only here, and the device list is left out of the text.
        return "ServerResponse [mError=" + mError + ", mMessage=" + mMessage + ", mMethod="
                + mMethod + ", mApps=" + mApps + "]";
    }
}
