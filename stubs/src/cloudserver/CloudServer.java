/*
 * Stand-in for the cloud server that cloud/BattrAPI posts usage reports to, which cannot be had
 * here. It takes BattrAPI's form post (k, m, json_data), keeps every report in memory and, for
 * m = send_report, answers with the averages of what it has received: one entry per package of
 * the report, averaged over every report that held that package, and the devices of the report's
 * brand and model. Listens on the loopback address only.
 *
 * Run it alone: mvn -q compile exec:java -Dexec.classpathScope=compile
 *     -Dexec.mainClass=cloudserver.CloudServer -Dexec.args=8181
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudServer {

    /** The usage figures of an app entry, as cloud.App.toJson names them. */
    private static final String[] APP_FIGURES = { "usage_battery", "usage_cpu",
            "usage_cpu_foreground", "usage_data_received", "usage_data_sent", "usage_gps",
            "usage_sensor", "usage_wake_lock", "usage_full_wake_lock", "usage_window_wake_lock",
            "usage_wifi_running" };

    /** The device figures, as cloud.Device.toJson names them. */
    private static final String[] DEVICE_FIGURES = { "timelife", "temperature", "voltage" };

    private final HttpServer mServer;
    private final List<JSONObject> mReports = new ArrayList<JSONObject>();

    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("Cloud server stand-in at " + server.getUrl());
    }

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    private CloudServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The reports received so far, oldest first. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(mReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = answer(readForm(exchange.getRequestBody())).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    synchronized JSONObject answer(Map<String, String> form) throws JSONException {
        String method = form.get("m");
        if (!"send_report".equals(method)) {
            return reply(1, "Unknown method", method);
        }
        JSONObject report;
        try {
            report = new JSONObject(form.get("json_data"));
        } catch (JSONException | NullPointerException e) {
            return reply(2, "json_data is not JSON", method);
        }
        mReports.add(report);

        JSONObject response = reply(0, "Report received", method);
        Set<String> packages = new LinkedHashSet<String>();
        JSONArray reported = report.optJSONArray("apps");
        for (int i = 0; reported != null && i < reported.length(); i++) {
            JSONObject app = reported.optJSONObject(i);
            if (app != null) {
                packages.add(app.optString("pkg"));
            }
        }
        JSONArray apps = new JSONArray();
        for (String pkg : packages) {
            List<JSONObject> same = new ArrayList<JSONObject>();
            for (JSONObject app : entries("apps")) {
                if (pkg.equals(app.optString("pkg"))) {
                    same.add(app);
                }
            }
            JSONObject avg = average(same, APP_FIGURES);
            avg.put("pkg", pkg);
            avg.put("name", same.get(same.size() - 1).optString("name"));
            apps.put(avg);
        }
        response.put("apps", apps);

        JSONArray devices = new JSONArray();
        JSONObject device = report.optJSONObject("device");
        if (device != null) {
            List<JSONObject> same = new ArrayList<JSONObject>();
            for (JSONObject d : entries("device")) {
                if (d.optString("brand").equals(device.optString("brand"))
                        && d.optString("model").equals(device.optString("model"))) {
                    same.add(d);
                }
            }
            devices.put(average(same, DEVICE_FIGURES));
        }
        response.put("devices", devices);
        return response;
    }

    /** Every app entry (key "apps") or device (key "device") of the reports received. */
    private List<JSONObject> entries(String key) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject report : mReports) {
            JSONArray array = report.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    if (entry != null) {
                        out.add(entry);
                    }
                }
            } else if (report.optJSONObject(key) != null) {
                out.add(report.optJSONObject(key));
            }
        }
        return out;
    }

    private static JSONObject average(List<JSONObject> entries, String[] figures)
            throws JSONException {
        JSONObject avg = new JSONObject();
        for (String figure : figures) {
            double sum = 0;
            for (JSONObject entry : entries) {
                sum += entry.optDouble(figure, 0);
            }
            avg.put(figure, sum / entries.size());
        }
        return avg;
    }

    private static JSONObject reply(int error, String message, String method)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("message", message);
        json.put("method", method == null ? "" : method);
        return json;
    }
}
