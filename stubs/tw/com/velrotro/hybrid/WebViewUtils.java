/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * handles native://webview/... page commands as ../shared/hybrid-protocol.md lays them out.
 */
package tw.com.velrotro.hybrid;

import android.net.Uri;

public class WebViewUtils {

    private static final String HOST = "webview";

    public interface Callback {
        void openFullView(String url, boolean showWebControl);

        void openFullViewWithHtml(String html, boolean showWebControl);

        void closeFullView(String redirectUrl);

        void openExternalBrowser(String url);

        void enterMainPage();

        void setPullRefresh(boolean isOpen);
    }

    public boolean isNativeRequest(String url) {
        return NativeRequest.isUnder(url, HOST);
    }

    public void exec(String url, Callback callback) {
        Uri uri = Uri.parse(url);
        switch (NativeRequest.command(uri, HOST)) {
            case "openfullview":
                callback.openFullView(NativeRequest.required(uri, "url"), NativeRequest.bool(uri, "showWebControl"));
                break;
            case "v2/openfullview":
                if (uri.getQueryParameter("url") != null) {
                    callback.openFullView(uri.getQueryParameter("url"), NativeRequest.bool(uri, "showWebControl"));
                } else {
                    callback.openFullViewWithHtml(NativeRequest.required(uri, "html"), NativeRequest.bool(uri, "showWebControl"));
                }
                break;
            case "closefullview":
                callback.closeFullView(uri.getQueryParameter("redirectUrl"));
                break;
            case "openexternalbrowser":
                callback.openExternalBrowser(NativeRequest.required(uri, "url"));
                break;
            case "entermainpage":
                callback.enterMainPage();
                break;
            case "setpullrefresh":
                callback.setPullRefresh(NativeRequest.bool(uri, "isOpen"));
                break;
            default:
                throw NativeRequest.unknown(uri);
        }
    }
}
