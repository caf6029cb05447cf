/*
 * Base for web-page activities: opens URL or HTML content in WebViewActivity or
 * WebViewWithCloseBtActivity for a result and implements the fragment's control callbacks. Child
 * pages start with DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE and report a redirect with
 * DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT plus DEF_REDIRECT_URL, which WebViewActivity reads
 * back. Several callbacks throw UnsupportedOperationException, so a subclass that can receive them
 * must override them.
 */
package com.velrotro.gpms365;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

@SuppressLint("Registered")
public abstract class WCBaseWebViewActivity extends WCBaseActivity implements WebViewFragment.WebAppControlListener {

    public static final String DEF_REDIRECT_URL = "REDIRECT_URL";
    public static final int DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE = 5250;
    public static final int DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT = 5251;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void showFullView(String url, boolean showWebControl) {
        Intent intent;
        // showWebControl picks the target class; URL pages open refreshable, while the HTML
        // variant below passes false.
        if (showWebControl) {
            intent = new Intent(this, WebViewWithCloseBtActivity.class);
        } else {
            intent = new Intent(this, WebViewActivity.class);
        }
        intent.putExtra(WebViewActivity.BUNDLE_URL, url);
        intent.putExtra(WebViewActivity.BUNDLE_CAN_REFRESH, true);
        startActivityForResult(intent, DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    @Override
    public void showFullViewWithHtml(String htmlCode, boolean showWebControl) {
        Intent intent;
        if (showWebControl) {
            intent = new Intent(this, WebViewWithCloseBtActivity.class);
        } else {
            intent = new Intent(this, WebViewActivity.class);
        }
        intent.putExtra(WebViewActivity.BUNDLE_HTML, htmlCode);
        intent.putExtra(WebViewActivity.BUNDLE_CAN_REFRESH, false);
        startActivityForResult(intent, DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    @Override
    public void closeFullView(String redirectUrl) {
        // Ignores redirectUrl and finishes with no result set; WebViewActivity overrides this to
        // send the redirect back.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both calls only request a collection once teardown is done; the runtime may ignore them.
        System.gc();
        Runtime.getRuntime().gc();

    }

    @Override
    public void callLoginView(int type, String param){
        throw new UnsupportedOperationException("callLoginView");
    }

    @Override
    public void openUrlInTab(int tabIndex, String url) {
        throw new UnsupportedOperationException("openUrlInTab");
    }

    @Override
    public void multilogin() {
        // Uses the controller directly with a non-cancelable multi-login message and a null
        // callback.
        mController.showDialog(this, getString(R.string.wc_multilogin), false, null);
    }

    @Override
    public void startGame(String gameId) {
        throw new UnsupportedOperationException("startGame");
    }
    
    @Override
    public void enterMainPage() {
        throw new UnsupportedOperationException("enterMainPage");
    }


}
