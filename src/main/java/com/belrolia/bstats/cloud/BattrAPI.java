/*
 * Builds battery-usage reports as JSON, posts them to a cloud endpoint and turns the JSON reply
 * into a ServerResponse. sendReport is the only public entry point. It calls toJson to filter and
 * serialize the report, then cloudPost to add the key parameter and do the HTTP form POST, then
 * convertServerResponse to parse the body into averaged app and device lists. No failure escapes
 * sendReport; each one becomes a ServerResponse with a nonzero error code. One shared instance
 * comes from getInstance, and Config, read through the wrapped context, supplies the aggregation
 * count and the endpoint URL.
 */
package com.belrolia.bstats.cloud;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattrAPI extends ContextWrapper implements ServiceConst {
    private static BattrAPI INSTANCE;

    /**
     * Creates the instance around the first context passed; later calls return that same instance
     * and ignore their argument.
     */
    public static BattrAPI getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BattrAPI.class) {
                INSTANCE = new BattrAPI(context);
            }
        }
        return INSTANCE;
    }

    private BattrAPI(Context context) {
        super(context);
    }

    /**
     * With useAvgSrc, each app's battery usage is divided by the configured aggregation count,
     * both for the filter here and through app.toJson(count); otherwise count stays 1 and values
     * pass through unscaled.
     */
    private JSONObject toJson(BattrReport report, boolean useAvgSrc) throws JSONException {
        Config conf = Config.get(this);
        int count = 1;
        if (useAvgSrc) {
            count = conf.getAggregationCount();
        }
        JSONObject jsonObj = new JSONObject();
        // 1. Gather device
        if (report.mDevice != null && report.mDevice.mTimelife > 1.44E07F
                && report.mDevice.mTimelife < 1.0368E09F) {
            // Reached only when the device lifetime lies strictly between the two bounds above;
            // with no device or a value outside that range, the "device" key is left out entirely.
            JSONObject jsonDevice = report.mDevice.toJson();
            jsonObj.put("device", jsonDevice);
        }
        // 2. Gather apps
        ArrayList<App> apps = report.mApps;
        // A null or empty app list leaves out the "apps" key, but if every app is filtered out
        // below, an empty array is still sent.
        if (apps != null && apps.size() > 0) {
            JSONArray jsonApps = new JSONArray();
            for (App app : apps) {
                // Apps whose scaled usage is 50 or more are dropped: with count 4, a usage of 180
                // gives 45 and is kept, while 200 gives 50 and is skipped.
                if (app.mUsageBattery / count < 50) {
                    JSONObject jsonApp = app.toJson(count);
                    jsonApps.put(jsonApp);
                }
            }
            jsonObj.put("apps", jsonApps);
        }
        return jsonObj;
    }

    /**
     * Errors while building the JSON map to code 200. Every other exception maps to code 100,
     * including network failures and the non-200 statuses that cloudPost throws on. Callers
     * therefore always receive a non-null response.
     */
    public ServerResponse sendReport(BattrReport report, boolean useAvgSrc) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        ServerResponse response = null;
        try {
            String jsonStr = toJson(report, useAvgSrc).toString();
            Log.e("json", "sendReport: " + jsonStr);
            params.add(new BasicNameValuePair("m", "send_report"));
            params.add(new BasicNameValuePair("json_data", jsonStr));
            response = cloudPost(params);
        } catch (JSONException e) {
            BattrStatPlusApp.print(e);
            response = new ServerResponse(200, e.getMessage());
        } catch (Exception e) {
            BattrStatPlusApp.print(e);
            response = new ServerResponse(100, e.getMessage());
        }
        return response;
    }

    /**
     * The "k" parameter is placed ahead of the caller's values, and all of them are sent
     * form-encoded as UTF-8 to the URL from Config. A 200 status reads the whole body in 512-byte
     * chunks and parses it; any other status throws.
     */
    private ServerResponse cloudPost(ArrayList<NameValuePair> values) throws IOException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("k", "YOUR_API_KEY"));
        params.addAll(values);
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Config.get(this).getCloudUrl());
        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = httpclient.execute(httppost);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() == 200) {
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int readBytes = 0;
            byte[] sBuffer = new byte[512];
            while ((readBytes = inputStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, readBytes);
            }
            byte[] byteContent = content.toByteArray();
            // Close failures are only logged, because the body has already been fully copied into
            // byteContent.
            try {
                inputStream.close();
                content.close();
            } catch (Throwable e) {
                BattrStatPlusApp.print(e);
            }
            String jsonStr = new String(byteContent, "UTF-8");
            Log.e("Battr", "cloudPost: " + jsonStr);
            return convertServerResponse(jsonStr);
        } else {
            throw new ServerException(100, status.getReasonPhrase());
        }
    }

    /**
     * An empty body yields code 100. Otherwise error, message and method are required keys: a
     * missing one throws, and the whole response is replaced with code 100. Apps and devices are
     * parsed only when error is 0.
     */
    private ServerResponse convertServerResponse(String content) {
        ServerResponse response = null;
        if (TextUtils.isEmpty(content)) {
            response = new ServerResponse(100, "Empty response");
        } else {
            response = new ServerResponse();
            try {
                JSONObject json = new JSONObject(content);
                response.setError(json.getInt("error"));
                response.setMessage(json.getString("message"));
                response.setMethod(json.getString("method"));
                if (response.getError() == 0) {
                    // "apps" is read as a string and reparsed as an array, and the literal "{}"
                    // counts as empty. A malformed element is logged and skipped, so the remaining
                    // elements still load.
                    String appsStr = json.getString("apps");
                    if (!TextUtils.isEmpty(appsStr) && !appsStr.equals("{}")) {
                        JSONArray appsJson = new JSONArray(appsStr);
                        ArrayList<AvgApp> apps = response.getApps();
                        if (appsJson != null && appsJson.length() > 0) {
                            for (int i = 0, len = appsJson.length(); i < len; i++) {
                                try {
                                    AvgApp app = AvgApp.fromJson(appsJson.getJSONObject(i));
                                    if (app != null) {
                                        apps.add(app);
                                    }
                                } catch (JSONException e) {
                                    BattrStatPlusApp.print(e);
                                }
                            }
                        }
                    }
                    // Devices are handled the same way. A missing "devices" key also throws into
                    // the outer catch, which discards the apps already parsed.
                    String devicesStr = json.getString("devices");
                    if (!TextUtils.isEmpty(devicesStr) && !devicesStr.equals("{}")) {
                        JSONArray devicesJson = new JSONArray(devicesStr);
                        ArrayList<AvgDevice> devices = response.getDevices();
                        if (devicesJson != null && devicesJson.length() > 0) {
                            for (int i = 0, len = devicesJson.length(); i < len; i++) {
                                try {
                                    AvgDevice device = AvgDevice.fromJson(devicesJson.getJSONObject(i));
                                    if (device != null) {
                                        devices.add(device);
                                    }
                                } catch (JSONException e) {
                                    BattrStatPlusApp.print(e);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                BattrStatPlusApp.print(e);
                response = new ServerResponse(100, e.getMessage());
            } catch (Throwable e) {
                BattrStatPlusApp.print(e);
                response = new ServerResponse(100, e.getMessage());
            }
        }
        return response;
    }
}
