/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * runs the app's answers in the page and pauses or resumes the page's timers.
 */
package tw.com.velrotro.hybrid;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.SoftReference;

public class WebViewController {

    private final SoftReference<WebView> mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public WebViewController(SoftReference<WebView> webView) {
        mWebView = webView;
    }

    public void execJS(final String script) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = mWebView.get();
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    public void onPause() {
        WebView webView = mWebView.get();
        if (webView != null) {
            webView.pauseTimers();
        }
    }

    public void onResume() {
        WebView webView = mWebView.get();
        if (webView != null) {
            webView.resumeTimers();
        }
    }
}
