/*
 * Common setup for the app's Robolectric tests. Before each test it starts an in-process HTTP
 * server on a free loopback port that serves the files map. It points gpms365.server at that
 * server and grants the camera, phone-state and notification permissions. After the test it stops
 * the server and clears the property. Helpers start an activity, find its web view, drive
 * navigation through the WebViewClient and settle the main looper along with the app's background
 * threads. AppLauncher uses the same helpers.
 */
package com.velrotro.gpms365;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a version server of the test's own (same version, no maintenance), with
 * every permission granted unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Filled by serveVersion with the maintenance flag, version code and version name; the notes
     * and download URL stay fixed.
     */
    protected static final String VERSION_JSON = "{\"maintenance\":%s,\"versionCode\":%d,\"versionName\":\"%s\","
            + "\"updateContent\":\"Bug fixes\",\"downloadUrl\":\"http://example.com/app.apk\"}";

    /**
     * Maps a request path to its body. The handler reads the map on each request, so a test may
     * change entries at any time. Paths not in the map answer 404 with no body.
     */
    protected final Map<String, byte[]> files = new HashMap<>();
    protected HttpServer server;
    protected ActivityController<? extends Activity> controller;
    protected WebView webView;

    @Before
    public void startServer() throws Exception {
        // Fills only the map, so it can run before the server exists.
        serveVersion(false, 110610, "1.7.10610");
        // Port 0 lets the system pick a free port, which serverUrl reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body; otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // HttpConfig reads this property on every call, so every app URL now reaches this server.
        System.setProperty("gpms365.server", serverUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
        System.clearProperty("gpms365.server");
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected void serveVersion(boolean maintenance, int versionCode, String versionName) {
        files.put("/version.json", String.format(VERSION_JSON, maintenance, versionCode, versionName)
                .getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity startMain() throws Exception {
        return start(MainActivity.class, null);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup drives the activity to resumed. settle then lets the version check and any posted
        // work finish before the web view is searched for.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        settle();
        webView = findWebView(started.get().getWindow().getDecorView());
        return started.get();
    }

    /** Hands the URL to the page's WebViewClient, as a navigation of the page would. */
    protected boolean navigate(String url) throws Exception {
        // The client's answer is true when the app handled the URL itself instead of letting the
        // page load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
        return handled;
    }

    protected String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The message of the dialog showing now, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Runs the main looper until the app's background threads have ended. */
    static void settle() throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Each round first runs queued
        // main-thread work, since a background thread may be waiting on it, and the loop ends once
        // no app thread is alive.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadsAlive()) {
                break;
            }
            Thread.sleep(50);
        }
        // One last idle runs whatever the threads posted just before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadsAlive() {
        // Thread.enumerate lists a thread from its start() on; getAllStackTraces can miss one that
        // has only just started.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        // The array has slack over activeCount, which is only an estimate. enumerate returns how
        // many slots it filled, and copyOf trims to that.
        for (Thread thread : Arrays.copyOf(threads, Thread.enumerate(threads))) {
            // App threads are known only by name: the version check's thread and one named
            // XUpdate.
            if (thread.getName().equals("AppVersionPresenter") || thread.getName().equals("XUpdate")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search of the view tree in child order; returns the first web view found, or
     * null.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
