/*
 * Checks how the game-launch and page commands start game screens, and how those screens and the
 * shared web page then behave. launch sends a command through MainActivity's page, takes the
 * activity started for a result and returns its intent. A test can then start that intent itself
 * and watch the screen load its URL or HTML. Launching a game registers its host, so that
 * WebViewFragment.needCheckDomain reports it, and later steps in the same test read that static
 * registry. The remaining tests call the WebViewClient directly to cover the loading view and its
 * timeout, load errors on a registered host, and SSL errors.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velrotro.gpms365.games.JdbFishMachineGameActivity;
import com.velrotro.gpms365.games.JgGameActivity;
import com.velrotro.gpms365.games.SlotGameActivity;
import com.velrotro.gpms365.games.SlotGameWithCloseBtActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GamesAndPagesTest extends AppTestBase {

    /**
     * Created on the first launch call and reused afterwards, so every launch in a test comes from
     * the same page.
     */
    private MainActivity mMain;

    /** Sends the page command and returns the screen it started for request 5250. */
    private Intent launch(String command, Class<?> screen) throws Exception {
        if (mMain == null) {
            mMain = startMain();
        }
        navigate(command);
        // Robolectric removes the intent from its queue when it hands it back here, so each call
        // sees only the screen that its own command started.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Every game screen is expected to start with request code 5250.
        assertEquals(5250, started.requestCode);
        return started.intent;
    }

    private static String url(String url) {
        return Uri.encode(url);
    }

    @Test
    public void v1GameLaunches() throws Exception {
        Intent mg = launch("native://app/launchgame?game=MG&isLandscape=true&url=" + url("https://mg.example.com/g?a=1"),
                SlotGameWithCloseBtActivity.class);
        assertEquals("https://mg.example.com/g?a=1", mg.getStringExtra(WebViewActivity.BUNDLE_URL));
        assertTrue(mg.getBooleanExtra(WebViewActivity.BUNDLE_FULL_SCREEN, false));
        // isLandscape=true maps to SCREEN_ORIENTATION_SENSOR, not to a fixed landscape
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, mg.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));

        // gType chooses the screen: 2 gives a hidden WebViewActivity with a loading view, and 7
        // gives the close-button screen, locked with NOSENSOR because no isLandscape is sent.
        Intent casino = launch("native://app/launchgame?game=JDB&gType=2&url=" + url("https://jdb.example.com/c"),
                WebViewActivity.class);
        assertTrue(casino.getBooleanExtra(WebViewActivity.BUNDLE_HIDE, false));
        assertTrue(casino.getBooleanExtra(WebViewActivity.BUNDLE_SHOW_LOADING, false));
        // Launching a game adds its host to the domains that are checked.
        assertTrue(WebViewFragment.needCheckDomain("jdb.example.com"));

        Intent slot = launch("native://app/launchgame?game=JDB&gType=7&url=" + url("https://jdb.example.com/s"),
                SlotGameWithCloseBtActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, slot.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));
    }

    @Test
    public void v2GameLaunchesRegisterTheirHosts() throws Exception {
        Intent jg = launch("native://app/v2/launchgame?game=JG&category=SLOT&isLandscape=true&url=" + url("https://jg.example.com/g"),
                JgGameActivity.class);
        assertEquals("https://jg.example.com/g", jg.getStringExtra(WebViewActivity.BUNDLE_URL));
        assertTrue(WebViewFragment.needCheckDomain("jg.example.com"));

        Intent isb = launch("native://app/v2/launchgame?game=ISB&category=SLOT&url=" + url("https://isb.example.com/g?x=1"),
                SlotGameActivity.class);
        // This game's URL has "&allowFullScreen=false" appended to its existing query.
        assertEquals("https://isb.example.com/g?x=1&allowFullScreen=false", isb.getStringExtra(WebViewActivity.BUNDLE_URL));

        launch("native://app/v2/launchslotgame?game=JDB&hasCloseButton=true&url=" + url("https://slot.example.com/g"),
                SlotGameWithCloseBtActivity.class);
        launch("native://app/v2/launchjdbcasinogame?url=" + url("https://casino.example.com/g"), WebViewActivity.class);
        Intent fish = launch("native://app/v2/launchjdbfishmachinegame?url=" + url("https://fish.example.com/g"),
                JdbFishMachineGameActivity.class);
        assertTrue(fish.getBooleanExtra(WebViewActivity.BUNDLE_FULL_SCREEN, false));
        for (String host : new String[]{"slot.example.com", "casino.example.com", "fish.example.com"}) {
            assertTrue(host, WebViewFragment.needCheckDomain(host));
        }
        // A host that was never launched stays unregistered, which shows the registry does not
        // accept every host.
        assertFalse(WebViewFragment.needCheckDomain("other.example.com"));

        // The html parameter is percent-encoded and arrives decoded in BUNDLE_HTML;
        // hasCloseButton=true (below) switches to the close-button screen.
        Intent html = launch("native://app/v2/launchgamebyhtml?game=JDB&category=FISH&html=%3Cp%3Eg%3C%2Fp%3E&isLandscape=true",
                SlotGameActivity.class);
        assertEquals("<p>g</p>", html.getStringExtra(WebViewActivity.BUNDLE_HTML));
        launch("native://app/v2/launchgamebyhtml?game=JDB&category=FISH&html=x&hasCloseButton=true",
                SlotGameWithCloseBtActivity.class);
    }

    @Test
    public void gameScreenShowsItsPageFullScreenInItsOrientation() throws Exception {
        Intent intent = launch("native://app/v2/launchjdbfishmachinegame?isLandscape=true&url=" + url("https://fish.example.com/g"),
                JdbFishMachineGameActivity.class);
        // The assertions that follow read webView, so they check the view of the screen just
        // started, not MainActivity's.
        JdbFishMachineGameActivity game = start(JdbFishMachineGameActivity.class, intent);
        assertEquals("https://fish.example.com/g", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, game.getRequestedOrientation());
        // FLAG_FULLSCREEN is tested as a single bit among the window flags.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        SlotGameWithCloseBtActivity slot = start(SlotGameWithCloseBtActivity.class,
                launch("native://app/v2/launchgamebyhtml?game=JDB&category=FISH&html=%3Cp%3Eg%3C%2Fp%3E&hasCloseButton=true",
                        SlotGameWithCloseBtActivity.class));
        // HTML goes through loadData, not loadUrl.
        assertEquals("<p>g</p>", shadowOf(webView).getLastLoadData().data);
        closeButton(slot).performClick();
        assertTrue(slot.isFinishing());
    }

    /**
     * Finds the views whose text is the close string. get(0) throws if none is found, and the cast
     * fails if the first match is not a Button.
     */
    private static Button closeButton(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.wc_string_close), View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    @Test
    public void webPageFromIntentTakesUrlOverHtmlAndNeedsOne() throws Exception {
        // The intent carries both a URL and HTML, to show that the URL wins and loadData is never
        // called.
        Intent both = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "https://example.com/u")
                .putExtra(WebViewActivity.BUNDLE_HTML, "<p>h</p>")
                .putExtra(WebViewActivity.BUNDLE_HIDE, true)
                .putExtra(WebViewActivity.BUNDLE_SHOW_LOADING, true)
                .putExtra(WebViewActivity.BUNDLE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WebViewActivity page = start(WebViewActivity.class, both);
        assertEquals("https://example.com/u", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastLoadData());
        // BUNDLE_HIDE leaves the WebView fully transparent while the loading view shows.
        assertEquals(0f, webView.getAlpha(), 0f);
        // The activity's loading view is taken as the second child of the container's parent, so
        // this line depends on the layout's child order.
        View activityLoading = ((ViewGroup) page.findViewById(R.id.container_frame_layout).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, activityLoading.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());

        try {
            // An intent with neither extra must make start throw; the next line fails the test if
            // it does not.
            start(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class));
            throw new AssertionError("no page to show");
        } catch (IllegalArgumentException expected) {
            assertEquals("URL or HTML code not found", expected.getMessage());
        }
    }

    @Test
    public void loadingViewShowsWhileLoadingAndTimesOut() throws Exception {
        startMain();
        View loading = webView.getRootView().findViewById(R.id.rl_loading);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://example.com/", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(webView, "https://example.com/");
        assertEquals(View.GONE, loading.getVisibility());

        client.onPageStarted(webView, "https://example.com/slow", null);
        // Idling the main looper for 30 seconds passes the loading timeout, which shows the
        // "Loading..." toast and hides the loading view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void loadErrorOnGameHostShowsOopsViewThenClosesThePage() throws Exception {
        // Registering the host by hand makes load errors on it count; the error on
        // other.example.com below is ignored.
        WebViewFragment.addCheckDomainError("game.example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "https://game.example.com/g")
                .putExtra(WebViewActivity.BUNDLE_PAGE_ERROR_AUTO_CLOSE, 2000);
        WebViewActivity page = start(WebViewActivity.class, intent);
        View oops = page.findViewById(R.id.oppsIcon);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedError(webView, -2, "offline", "https://other.example.com/x");
        assertEquals(View.GONE, oops.getVisibility());
        client.onReceivedError(webView, -2, "offline", "https://game.example.com/g");
        assertEquals(View.VISIBLE, oops.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Clicking the oops icon reloads once and shows the WebView again, but it does not cancel
        // the pending auto-close.
        oops.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(page.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.isFinishing());
    }

    @Test
    public void sslErrorCancelsTheLoad() throws Exception {
        startMain();
        // A one-element array, because the anonymous handler can only write through an effectively
        // final reference.
        final boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://example.com/"));
        assertTrue(cancelled[0]);
    }
}
