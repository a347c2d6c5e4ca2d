package com.torvavia.dCloud.network;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app's server that a material was shared. The server's address is the setting
 * share.server (a system property), this machine's port 8080 unless it is set.
 */
public class NotifyServiceShare {
    private static final String TAG = "NotifyServiceShare";

    public static void sendShareNotify(final String materialId) {
        // The post runs on its own thread, named TAG, because network calls may not run on the
        // main thread.
        new Thread(() -> {
            try {
                URL url = new URL(System.getProperty("share.server", "http://localhost:8080") + "/share");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is form-encoded, e.g. materialId=m42; a null id is sent as the text
                    // null.
                    out.write(("materialId=" + URLEncoder.encode(String.valueOf(materialId), "UTF-8")).getBytes("UTF-8"));
                }
                // getResponseCode waits for the answer. Every failure is only logged.
                Log.i(TAG, "share notify answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "share notify failed", e);
            }
        }, TAG).start();
    }
}
