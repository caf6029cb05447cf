package com.velrotro.gpms365;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;

import com.dev.lib.basic.DeviceInfo;
import com.dev.lib.basic.Encryption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageCommandsTest extends AppTestBase {

    /**
     * Builds an intent for a WebViewActivity that shows one URL.
     */
    private Intent webPage(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.BUNDLE_URL, url);
    }

    @Test
    public void openFullViewStartsPageWithOrWithoutCloseButton() throws Exception {
        MainActivity activity = startMain();
        navigate("native://webview/openfullview?url=https%3A%2F%2Fexample.com%2Fa");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("https://example.com/a", started.intent.getStringExtra(WebViewActivity.BUNDLE_URL));
        // The v1 command starts the page for a result; the v2 command below, with
        // showWebControl=true, picks WebViewWithCloseBtActivity and carries the decoded HTML.
        assertEquals(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE, started.requestCode);

        navigate("native://webview/v2/openfullview?html=%3Cb%3Ehi%3C%2Fb%3E&showWebControl=true");
        Intent html = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewWithCloseBtActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("<b>hi</b>", html.getStringExtra(WebViewActivity.BUNDLE_HTML));
    }

    @Test
    public void closeFullViewWithRedirectReturnsItAndTheCallerLoadsIt() throws Exception {
        WebViewActivity page = start(WebViewActivity.class, webPage("https://example.com/a"));
        // closefullview with a redirectUrl finishes the page with the REDIRECT result code and
        // puts the decoded URL under DEF_REDIRECT_URL.
        navigate("native://webview/closefullview?redirectUrl=https%3A%2F%2Fexample.com%2Fr");
        assertTrue(page.isFinishing());
        assertEquals(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("https://example.com/r", result.getStringExtra(WCBaseWebViewActivity.DEF_REDIRECT_URL));

        // Handing that same result intent to a MainActivity makes it load the redirect URL, which
        // ties the two halves together.
        startMain().onActivityResult(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE,
                WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT, result);
        assertEquals("https://example.com/r", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closeFullViewWithoutRedirectJustCloses() throws Exception {
        WebViewActivity page = start(WebViewActivity.class, webPage("https://example.com/a"));
        navigate("native://webview/closefullview");
        assertTrue(page.isFinishing());
        // Without a redirect, no result intent is set.
        assertNull(shadowOf(page).getResultIntent());
    }

    @Test
    public void externalBrowserAndLinks() throws Exception {
        MainActivity activity = startMain();
        navigate("native://webview/openexternalbrowser?url=https%3A%2F%2Fexample.com%2Fx");
        assertEquals("https://example.com/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // isblank=true sends an https link out as ACTION_VIEW and returns true; a plain https link
        // returns false.
        assertTrue(navigate("https://example.com/y?isblank=true"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(navigate("https://example.com/z"));
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(activity).getNextStartedActivity().getPackage());
        // With checkActivities on, Robolectric throws when no activity resolves, so the missing
        // package leads to the link-not-open dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.missing;end"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wc_string_link_is_not_open), dialogMessage());

        // checkActivities is still on, so tel: fails the same way. mailto succeeds only after a
        // handler with a matching VIEW filter is registered.
        assertTrue(navigate("tel:12345"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wc_string_link_is_not_open), dialogMessage());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "Mail"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.mail", "Mail"), filter);
        assertTrue(navigate("mailto:a@example.com"));
        assertEquals(Uri.parse("mailto:a@example.com"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pullRefreshIsTurnedOnAndOff() throws Exception {
        startMain();
        // The SwipeRefreshLayout is expected to be the WebView's direct parent.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        navigate("native://webview/setpullrefresh?isOpen=true");
        assertTrue(swipe.isEnabled());
        navigate("native://webview/setpullrefresh?isOpen=false");
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void appFactsAnswerTheCallback() throws Exception {
        startMain();
        navigate("native://app/getuuid?callback=onUuid");
        // The expected id is the device UUID with its hyphens removed, followed by the application
        // id, then MD5-hashed.
        String uuid = new DeviceInfo(RuntimeEnvironment.getApplication()).getUUID().replace("-", "");
        assertEquals("onUuid(\"" + Encryption.getInstance().MD5(uuid + "com.velrotro.gpms365.jtg") + "\")", lastJs());
        navigate("native://app/getappversion?callback=onVersion");
        // getappversion gives the version name; getappinfo adds the version code in parentheses.
        assertEquals("onVersion(\"1.7.10610\")", lastJs());

        navigate("native://app/v2/getappinfo?callback=onInfo");
        assertTrue(lastJs().startsWith("onInfo({"));
        // Strips "onInfo(" and the closing ")" to leave the JSON argument.
        JSONObject info = new JSONObject(lastJs().substring("onInfo(".length(), lastJs().length() - 1));
        assertEquals("1.7.10610(110610)", info.getString("appVersion"));
        assertEquals(32, info.getString("machineNo").length());
        for (String key : new String[]{"deviceType", "osVersion", "model", "tradeMark", "isLikeEmulator"}) {
            assertTrue(key, info.has(key));
        }
    }

    @Test
    public void storageAndNotifySwitchAreKeptAcrossStarts() throws Exception {
        startMain();
        navigate("native://app/v2/storage?action=get&key=name&callback=onGet");
        // A missing key is answered with the text "null" inside quotes.
        assertEquals("onGet(\"null\")", lastJs());
        navigate("native://app/v2/storage?action=set&key=name&value=a%20b&callback=onSet");
        assertEquals("onSet(\"a b\")", lastJs());
        navigate("native://app/v2/storage?action=set&key=q&value=say%20%22hi%22%0A&callback=onSet");
        // The value is decoded and then escaped for a JavaScript string: a quote becomes \" and a
        // newline becomes \n, shown here with doubled Java backslashes.
        assertEquals("onSet(\"say \\\"hi\\\"\\n\")", lastJs());
        navigate("native://notify/getnotifystatus?callback=onNotify");
        // Notifications start enabled; the false set below must survive the destroy.
        assertEquals("onNotify(\"true\")", lastJs());
        navigate("native://notify/setnotifyenable?enable=false");
        controller.pause().stop().destroy();

        startMain();
        navigate("native://app/v2/storage?action=get&key=name&callback=onGet");
        assertEquals("onGet(\"a b\")", lastJs());
        navigate("native://notify/getnotifystatus?callback=onNotify");
        assertEquals("onNotify(\"false\")", lastJs());
    }

    @Test
    public void answersReachThePageAgainAfterItsViewIsRecreated() throws Exception {
        MainActivity activity = startMain();
        // Replacing the fragment and popping it back recreates the first page's view, so webView
        // must be looked up again before the callback can be checked.
        activity.changeFragment(WebViewFragment.getInstance("<p>next</p>", 0, false));
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        webView = findWebView(activity.getWindow().getDecorView());
        navigate("native://app/getappversion?callback=onVersion");
        assertEquals("onVersion(\"1.7.10610\")", lastJs());
    }

    @Test
    public void badCommandOnAnotherPageClosesIt() throws Exception {
        WebViewActivity page = start(WebViewActivity.class, webPage("https://example.com/a"));
        // On a WebViewActivity an unknown storage action finishes the page with no dialog, unlike
        // the API Error dialog on MainActivity.
        assertTrue(navigate("native://app/v2/storage?action=drop&key=k"));
        assertTrue(page.isFinishing());
        assertNull(dialogMessage());
    }
}
