/*
 * Command-line driver that runs the app's screens under Robolectric and prints what changes. run
 * starts the launcher activity. Each stdin line then either presses Back or goes to the top web
 * view's client, and the page loads it only when the client does not take it. After every step
 * settle waits for the looper and background threads, and report prints new pages, JavaScript,
 * dialogs, toasts and permission requests. Activities the app starts in its own package are pushed
 * as screens. A finishing screen is popped, and its result goes to the screen below.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric from its launcher intent, then hands each
 * line of standard input to the top screen's page as a URL it navigates to (or "back" to press
 * Back), and prints what the user now sees. Started screens of the app are run on a stack.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * One running activity: its controller, the intent that started it (also the key its result
     * goes back under), its request code (-1 when none) and the last JavaScript already printed
     * for its page.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Object lastJs;
    }

    private final List<Screen> mStack = new ArrayList<>();
    /**
     * Set to null whenever the top screen changes, so the new screen's first page always prints.
     */
    private String mLastPage;
    /**
     * Together with the toast count and the last permission request, this remembers what was
     * already printed, so report shows only what is new.
     */
    private Dialog mLastDialog;
    private int mToastCount;
    private Object mLastPermissions;

    public static void main(String[] args) {
        // Runs this class as a JUnit test so Robolectric's runner sets up the Android environment
        // around it.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The same intent the system launcher would use; its component names the class that push
        // instantiates.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        push(launch, -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops at end of input, or once the last screen has finished.
        for (String line; (line = in.readLine()) != null && !mStack.isEmpty(); ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Activity top = top().controller.get();
            // Looked up again for every line, since the previous step may have changed the top
            // screen.
            WebView webView = AppTestBase.findWebView(top.getWindow().getDecorView());
            if ("back".equals(line)) {
                top.onBackPressed();
            } else if (webView == null) {
                System.out.println("no page on " + top.getClass().getSimpleName());
            } else if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, line)) {
                webView.loadUrl(line);
            }
            settle();
        }
    }

    private Screen top() {
        return mStack.get(mStack.size() - 1);
    }

    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        if (!mStack.isEmpty()) {
            // The screen underneath is only paused, and it is resumed when the new one finishes.
            top().controller.pause();
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        // Cleared so the new screen's first page prints even when it equals the last one printed.
        mLastPage = null;
        screen.controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        mStack.add(screen);
    }

    /** Lets the main looper and the app's threads settle, then prints what changed on screen. */
    private void settle() throws Exception {
        AppTestBase.settle();
        report();
    }

    private void report() throws Exception {
        if (mStack.isEmpty()) {
            return;
        }
        Screen screen = top();
        Activity activity = screen.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        WebView webView = AppTestBase.findWebView(activity.getWindow().getDecorView());
        if (webView != null) {
            ShadowWebView page = shadowOf(webView);
            // Content given through loadData counts as a page too and wins over the last URL; it
            // prints with an "(html) " prefix.
            String url = page.getLastLoadData() != null ? "(html) " + page.getLastLoadData().data : page.getLastLoadedUrl();
            if (url != null && !url.equals(mLastPage)) {
                System.out.println("page: " + url);
                mLastPage = url;
            }
            // Compared by reference, so a new evaluation prints even when its text equals the
            // previous one.
            if (page.getLastEvaluatedJavascript() != screen.lastJs) {
                screen.lastJs = page.getLastEvaluatedJavascript();
                System.out.println("js: " + screen.lastJs);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked; it prints once, when first seen showing.
        if (dialog != null && dialog != mLastDialog && dialog.isShowing()) {
            mLastDialog = dialog;
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            // Prints "dialog: <title> | <message>", or only the message when the AppCompat title
            // is missing or empty.
            System.out.println("dialog: " + (title != null && title.getText().length() > 0 ? title.getText() + " | " : "")
                    + (message != null ? message.getText() : ""));
        }
        // A change in the count prints the latest toast; if several appeared within one settle,
        // only the last one's text is shown.
        if (ShadowToast.shownToastCount() != mToastCount) {
            mToastCount = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shadow.getLastRequestedPermission() != null && shadow.getLastRequestedPermission() != mLastPermissions) {
            mLastPermissions = shadow.getLastRequestedPermission();
            System.out.println("permissions: " + String.join(" ", shadow.getLastRequestedPermission().requestedPermissions));
        }
        // A finishing screen prints its result code and extras, is destroyed and removed. The
        // screen below gets the result if it asked for one, is resumed, and is reported on at once
        // by a nested settle.
        if (activity.isFinishing()) {
            System.out.println("finished: " + shadow.getResultCode() + " " + extras(shadow.getResultIntent()));
            screen.controller.pause().stop().destroy();
            mStack.remove(screen);
            if (!mStack.isEmpty()) {
                Screen caller = top();
                if (screen.requestCode != -1) {
                    // Delivered as onActivityResult, keyed by the finished screen's original
                    // intent so the caller's request code matches.
                    shadowOf(caller.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                caller.controller.resume().postResume();
                mLastPage = null;
                settle();
            }
            return;
        }
        // Each entry is taken off the started-activity queue as it is read.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Permission requests appear as started activities; they are reported through the
                // permission check above instead.
                continue;
            }
            String name = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
            System.out.println("start: " + name + " " + (intent.getData() != null ? intent.getData() + " " : "") + extras(intent));
            // Only activities of the app's own package run; others, such as a browser or an image
            // chooser, are just printed. The return after a push leaves later starts queued for
            // the next report.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                push(intent, started.requestCode);
                settle();
                return;
            }
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Keys are sorted for stable output: extras b=2 and a=1 print as "a=1 b=2". The result is
        // empty when there is no intent or no extras.
        for (String key : new TreeSet<>(extras.keySet())) {
            text.append(text.length() > 0 ? " " : "").append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
