/*
 * Hosts one WebViewFragment in R.id.container_frame_layout, set up from intent extras: the page to
 * load, window mode, orientation, loading view, refresh and error auto-close time.
 * WCBaseWebViewActivity.showFullView opens it for a result; closing with a redirect URL sends that
 * URL back to the opener, and onActivityResult loads a returned redirect into this page's own
 * fragment. Fragments are swapped with replace, and onDestroy removes them all before clearing
 * references.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * 显示WebPage, 仅作用於继承 {@link WCBaseWebViewActivity} 方式使用, 单独使用请以 {@link #startActivity(Intent)} 方式使用.
 */
public class WebViewActivity extends WCBaseWebViewActivity {

    /**
     * 要显示的页面，类型： String(对应API：getIntent().getStringExtra(key);)
     */
    public static final String BUNDLE_URL = "BUNDLE_URL";

    /**
     * 要显示的 htmlCode ，类型：String(对应API：getIntent().getStringExtra(key);)
     */
    public static final String BUNDLE_HTML = "BUNDLE_HTML";


    /**
     * 是否隐藏工具列，类型：boolean(对应API：getIntent().getBooleanExtra(key);)
     */
    public static final String BUNDLE_HIDE = "BUNDLE_HIDE";


    /**
     * 是否全屏幕，类型： boolean(对应API：getIntent().getBooleanExtra(key);)
     */
    public static final String BUNDLE_FULL_SCREEN = "BUNDLE_FULL_SCREEN";

    /**
     * 是否显示载入中画面，类型： boolean(对应API：getIntent().getBooleanExtra(key);)
     */
    public static final String BUNDLE_SHOW_LOADING = "BUNDLE_SHOW_LOADING";

    /**
     * 可否刷新，类型： boolean(对应API：getIntent().getBooleanExtra(key);)
     * <p>
     * true:页面可刷新 false(预设):页面不可刷新
     */
    public static final String BUNDLE_CAN_REFRESH = "BUNDLE_CAN_REFRESH";


    /**
     * 页面错误时自动关闭的时间，类型： int(对应API：getIntent().getIntExtra(key);), 默认：3000
     */
    public static final String BUNDLE_PAGE_ERROR_AUTO_CLOSE = "BUNDLE_PAGE_ERROR_AUTO_CLOSE";

    /**
     * 支援 ActivityInfo SCREEN_ORIENTATION , 默认：ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
     */
    public static final String BUNDLE_ORIENTATION = "BUNDLE_ORIENTATION";

    private FragmentManager fm;
    private RelativeLayout rl_loading;
    private String mUrl;
    private String mHtml;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            throw new IllegalArgumentException("AppIntent is null.");
        }

        // The URL wins when both extras are present, and with neither the activity fails at
        // creation; so exactly one of mUrl and mHtml is set.
        if (getIntent().hasExtra(BUNDLE_URL)) {
            mUrl = getIntent().getStringExtra(BUNDLE_URL);
        } else if (getIntent().hasExtra(BUNDLE_HTML)) {
            mHtml = getIntent().getStringExtra(BUNDLE_HTML);
        } else {
            throw new IllegalArgumentException("URL or HTML code not found");
        }

        // Defaults when an extra is missing: toolbar shown, not full screen, no loading view, no
        // refresh, portrait, and 3000 for the error auto-close time.
        boolean isHide = getIntent().getBooleanExtra(BUNDLE_HIDE, false);
        boolean isFullScreen = getIntent().getBooleanExtra(BUNDLE_FULL_SCREEN, false);
        boolean isShowLoading = getIntent().getBooleanExtra(BUNDLE_SHOW_LOADING, false);
        boolean canRefresh = getIntent().getBooleanExtra(BUNDLE_CAN_REFRESH, false);
        int orient = getIntent().getIntExtra(BUNDLE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int autoCloseTime = getIntent().getIntExtra(BUNDLE_PAGE_ERROR_AUTO_CLOSE, 3000);

        // Must run before setContentView, since Android rejects requestWindowFeature once content
        // is set.
        if (isFullScreen) {
            setFullScreen();
        }

        setContentView(R.layout.activity_webview);
        setOrientation(orient);
        rl_loading = findViewById(R.id.rl_loading);
        rl_loading.setVisibility(isShowLoading ? View.VISIBLE : View.GONE);
        fm = getSupportFragmentManager();
        // Checks the extras in the same order as above so the fragment matches the field that was
        // set; the HTML factory takes autoCloseTime before canRefresh and gets neither isHide nor
        // isShowOopsView.
        if (getIntent().hasExtra(BUNDLE_URL)) {
            initFragment(WebViewFragment.getInstance(mUrl, canRefresh, autoCloseTime, isHide, isShowOopsView()));
        } else if (getIntent().hasExtra(BUNDLE_HTML)) {
            initFragment(WebViewFragment.getInstance(mHtml, autoCloseTime, canRefresh));
        }
    }

    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setOrientation(int orient) {
        setRequestedOrientation(orient);
    }

    /**
     * 用 replace() 方式 执行 Fragment.
     */
    public void changeFragment(Fragment f) {
        changeFragment(f, false);
    }

    /**
     * 用 replace() 方式 执行 Fragment.
     */
    public void initFragment(Fragment f) {
        // The first fragment skips the back stack, so Back leaves the activity instead of showing
        // an empty container.
        changeFragment(f, true);
    }


    /**
     * When isInital is false the replace is added to the back stack, so Back restores the previous
     * fragment; commit is scheduled, not immediate.
     */
    private void changeFragment(Fragment targetFragment, boolean isInital) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container_frame_layout, targetFragment);
        if (!isInital) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        if (fm != null) {
            // Runs pending commits first so getFragments also lists fragments whose transactions
            // had not executed yet.
            fm.executePendingTransactions();
            FragmentTransaction tx = fm.beginTransaction();
            List<Fragment> list = fm.getFragments();

            for (Fragment f : list) {
                if (f != null) {
                    tx.remove(f);
                }
            }
            // Allows state loss because by destroy time the instance state may already be saved,
            // where a plain commit would throw IllegalStateException.
            tx.commitAllowingStateLoss();
        }


        if (rl_loading != null) {
            rl_loading.removeAllViews();
            rl_loading = null;
        }
        mUrl = null;
        mHtml = null;
        fm = null;

        // Called last: the parent chain then tears down the controller and requests garbage
        // collection.
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 777 is tested first; otherwise a redirect is accepted on its result code
        // alone, whatever request started the child, and only with non-null data.
        if (777 == requestCode) {
            // 关闭本页并以新任务重启 MainActivity
            finish();
            Intent targetIntent = new Intent(WebViewActivity.this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK drops the existing task, so MainActivity starts as its only
            // activity.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(targetIntent);
        } else if (resultCode == DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT && data != null) {
            // The page opened for result closed with a redirect: this page loads it.
            getWebViewFragment().loadUrl(data.getStringExtra(DEF_REDIRECT_URL));
        }
    }

    protected WebViewFragment getWebViewFragment() {
        // Casts whatever fragment is in the container, so it assumes a WebViewFragment is there
        // and that fm is still set.
        return (WebViewFragment) fm.findFragmentById(R.id.container_frame_layout);
    }

    /**
     * 关闭WebActivity页面
     *
     * @param redirectUrl 重定向連結
     */
    @Override
    public void closeFullView(String redirectUrl) {
        // TextUtils.isEmpty treats null and an empty string alike, so either goes to the parent,
        // which finishes without setting a result.
        if (!TextUtils.isEmpty(redirectUrl)) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(WCBaseWebViewActivity.DEF_REDIRECT_URL, redirectUrl);
            resultIntent.putExtras(bundle);
            // A WebViewActivity that opened this page for a result sees this code in
            // onActivityResult and loads the bundled URL.
            setResult(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT, resultIntent);
            finish();
        } else {
            super.closeFullView(redirectUrl);
        }
    }

    /**
     * 是否显示客户端报错页面
     */
    protected boolean isShowOopsView() {
        // Used only for URL pages; subclasses may return false to change what the fragment
        // receives.
        return true;
    }
}
