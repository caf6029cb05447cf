/*
 * Fetches the version JSON on a new thread and turns it into at most one of three outcomes. A
 * network or parse failure calls onError. A true "maintenance" field calls onWebMaintenance.
 * Otherwise callNewVersionCheck is asked to start the newer-version check. onUpgradeApp gets the
 * updateContent text only when that check reports it could not start. Every callback runs on the
 * worker thread.
 */
package com.velrotro.gpms365.presenter;

import android.util.Log;

import com.velrotro.gpms365.service.HttpConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the version server, off the main thread, whether the site is in maintenance, and hands the
 * answer to the callback (which may be called off the main thread).
 */
public class AppVersionPresenter {

    private static final String TAG = "AppVersionPresenter";

    public interface Callback {
        /** Starts the check for a newer version; false when it could not be started. */
        boolean callNewVersionCheck();

        void onUpgradeApp(String message);

        void onWebMaintenance();

        void onError(String message);
    }

    public void checkAppVersion(final Callback callback) {
        // The URL is read on the calling thread, so a later change of the server property does not
        // affect this request.
        final String url = HttpConfig.getCheckAppVersionUrl();
        // The thread is named after TAG, "AppVersionPresenter"; the test base waits for a thread
        // of that name before it treats the app as settled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = new JSONObject(fetch(url));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "version check failed: " + url, e);
                    // Some exceptions carry no message; toString still gives at least the
                    // exception class.
                    callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                // A missing field, or one that is not boolean-like, counts as no maintenance.
                if (json.optBoolean("maintenance", false)) {
                    callback.onWebMaintenance();
                } else if (!callback.callNewVersionCheck()) {
                    // optString gives an empty string when the field is absent.
                    callback.onUpgradeApp(json.optString("updateContent"));
                }
            }
        }, TAG).start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any final status other than 200 fails the check, with the status and URL in the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The delimiter \A matches only at the start of input, so the single token is the
                // whole body. An empty body yields "", which the JSON parser then rejects.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs after the scanner has closed the stream, on success and on failure alike.
            connection.disconnect();
        }
    }
}
