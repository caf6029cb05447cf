package com.velrotro.gpms365;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebSettings;

import com.velrotro.gpms365.service.HttpConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsHomePageWithAppUserAgent() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrotro.gpms365");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = startMain();

        // The home page is the server root with a trailing slash.
        assertEquals(serverUrl() + "/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        String userAgent = webView.getSettings().getUserAgentString();
        // The app version, application id and scheme must appear in this exact order and spacing.
        assertTrue(userAgent, userAgent.contains(" /JDBApp NativeApp/Android Hybrid v1.14.0 "
                + "applicationId/com.velrotro.gpms365.jtg appScheme/ocms-jtg"));
        // Without the fingerprint setup of FingerprintTest, the token-login marker is absent.
        assertFalse(userAgent.contains("TokenLogin"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNull(dialogMessage());
    }

    @Test
    public void enterMainPageLoadsHomePageAgain() throws Exception {
        startMain();
        // Loading another URL first makes the reload of the home URL visible as the last loaded
        // URL.
        webView.loadUrl("https://example.com/elsewhere");
        assertTrue(navigate("native://webview/entermainpage"));
        assertEquals(HttpConfig.getHomeUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownCommandShowsApiErrorAndItsButtonClosesThePage() throws Exception {
        MainActivity activity = startMain();
        assertTrue(navigate("native://nosuch/x"));
        // The message is "API Error." followed directly by the full command URL.
        assertEquals("API Error.native://nosuch/x", dialogMessage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog cannot be cancelled, so only its button dismisses it, and that button
        // finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(android.R.id.button2).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badCommandsOfEachHostShowApiError() throws Exception {
        startMain();
        // Each command host rejects its bad input the same way: an unknown game code, getuuid
        // without a callback, an unknown webview or notify action, or an unknown category.
        for (String url : new String[]{"native://app/launchgame?game=XX&url=http%3A%2F%2Fa.com",
                "native://app/getuuid", "native://webview/nosuch", "native://notify/nosuch",
                "native://app/v2/launchgame?game=JDB&category=NONE&url=http%3A%2F%2Fa.com"}) {
            assertTrue(navigate(url));
            assertEquals("API Error." + url, dialogMessage());
        }
        // openfullview with neither url nor html gets the link-not-open message instead of an API
        // error.
        assertTrue(navigate("native://webview/openfullview?showWebControl=true"));
        assertEquals(activityString(R.string.wc_string_link_is_not_open), dialogMessage());
    }

    @Test
    public void dialogAskedForWhilePausedShowsOnResumeAndOnlyOneShows() throws Exception {
        MainActivity activity = startMain();
        // A dialog requested while paused is held back; it appears only after resume and settle.
        controller.pause();
        activity.multilogin();
        assertNull(dialogMessage());
        controller.resume().postResume();
        settle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(activityString(R.string.wc_multilogin), dialogMessage());
        // A second dialog replaces the first instead of stacking on top of it.
        activity.showDialog("second", true, (Runnable) null);
        assertFalse(first.isShowing());
        assertEquals("second", dialogMessage());
        controller.pause().stop().destroy();
        // Destroying the activity leaves no dialog behind.
        assertNull(dialogMessage());
    }

    @Test
    public void resultForRequest777RestartsMainAsNewTask() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "https://example.com/");
        WebViewActivity activity = start(WebViewActivity.class, intent);
        // Called directly: request code 777 alone triggers the restart, so result code 0 and null
        // data are enough.
        activity.onActivityResult(777, 0, null);
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
        // The flags are compared exactly, so no other flag may be set on the restart intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restarted.getFlags());
    }

    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
