/*
 * Hosts one WebView page inside a fragment and connects it to native screens. A URL or an inline
 * HTML string comes in through the arguments bundle and is loaded once the view exists. Each
 * navigation then goes through the WebViewClient, which sends it to one of three hybrid helper
 * objects, to an external intent, to an outside browser, or back to the WebView. The helpers call
 * back through the implemented interfaces. Those callbacks start game activities, pass work up to
 * the hosting activity's WebAppControlListener, or answer the page by running a JavaScript call
 * through the WebViewController. The lifecycle order matters: onAttach builds the runnables,
 * onCreate reads the arguments, onCreateView builds a fresh WebView, onViewCreated configures and
 * loads it, and onStart binds the controller. A static host list, shared by every instance,
 * decides which load errors show the retry view.
 */
package com.velrotro.gpms365;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dev.lib.basic.DeviceInfo;
import com.dev.lib.basic.Encryption;
import com.velrotro.gpms365.games.JdbFishMachineGameActivity;
import com.velrotro.gpms365.games.JgGameActivity;
import com.velrotro.gpms365.games.SlotGameActivity;
import com.velrotro.gpms365.games.SlotGameWithCloseBtActivity;
import com.velrotro.gpms365.util.FileUtils;
import com.velrotro.gpms365.util.FingerPrintUtils;
import com.velrotro.gpms365.util.ImageUtils;
import com.jdb.networklibs.download.DownloadListener;
import com.jdb.networklibs.download.TaskCenter;
import com.jdb.networklibs.download.TransferInfo;
import com.jdb.networklibs.download.TransferStatus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrotro.android.pushq.core.PushqManager;
import tw.com.velrotro.hybrid.NativeUtils;
import tw.com.velrotro.hybrid.NativeV2Utils;
import tw.com.velrotro.hybrid.NotifyUtils;
import tw.com.velrotro.hybrid.WebViewController;
import tw.com.velrotro.hybrid.WebViewUtils;

/**
 * Implements the helper callback interfaces so that the parsers created in initWebView can hand
 * parsed requests back here. Each callback either delegates to mListener, starts an activity, or
 * replies to the page through mWebViewController, so those fields must be set before the page can
 * issue a request.
 */
public class WebViewFragment extends BaseFragment
        implements View.OnClickListener, WebViewUtils.Callback, NativeUtils.Callback, NotifyUtils.Callback {
    private static final String LOG_TAG = "WebView";
    /**
     * Query marker that makes an http image savable: onCreateContextMenu offers the save item for
     * an http image only when the marker appears in its URL.
     */
    private final String IMAGE_URL_PARM = "iscopy=true";
    /**
     * Query marker checked against the whole URL string in shouldOverrideUrlLoading; an http(s)
     * link that contains it is handed to an outside activity in a new task instead of loading
     * here.
     */
    private final String BLANK_URL_PARM = "isblank=true";
    // 將註冊錯誤的host 記下來
    private static ArrayList<String> mCheckDomainError;
    /**
     * Argument keys written by the getInstance factories and read back in onCreate, initSwipeView
     * and initWebView; a key absent from the bundle falls back to the default given at the read
     * site.
     */
    private static final String BUNDLE_STRING_URL = "BUNDLE_STRING_URL";
    private static final String BUNDLE_STRING_HTML = "BUNDLE_STRING_HTML";
    private static final String BUNDLE_BOOLEAN_ISHTML = "BUNDLE_BOOLEAN_ISHTML";
    private static final String BUNDLE_BOOLEAN_REFRESH = "BUNDLE_BOOLEAN_REFRESH";
    private static final String BUNDLE_IS_HIDE = "BUNDLE_IS_HIDE";
    private static final String BUNDLE_IS_SHOW_OOPS_VIEW = "BUNDLE_IS_SHOW_OOPS_VIEW";
    private static final String BUNDLE_LONG_SHOW_TIME = "BUNDLE_LONG_SHOW_TIME";
    /**
     * Key that carries the JavaScript callback name to the QR scanner activity and is read back
     * from the returned extras in onActivityResult.
     */
    private static final String BUNDLE_KEY_CALLBACK_FUNCTION_NAME = "CallbackFuncName";
    private WebView mWebView;
    /**
     * Overlay shown during page loads and hidden by showLoadingView; onCreateView sets it before
     * any page event can reach it.
     */
    private View rl_loading;
    /**
     * Looked up only when mIsShowOopsView is true, so it stays null otherwise, and every use
     * checks for null.
     */
    private View oppsView;
    private boolean mIsHtml;
    private String mUrl;
    private String mHtml;
    /**
     * Set in onAttach from the hosting context and nulled in onDetach; the callbacks that delegate
     * to it assume the fragment is still attached.
     */
    private WebAppControlListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Runtime pull-to-refresh switch. initSwipeView starts it from the argument, setPullRefresh
     * can change it, and the scroll listener reads it, so the page can turn refresh off even when
     * the argument turned it on.
     */
    private boolean mUserSettingCanRefresh;

    /**
     * Posted 30 seconds after each page start and removed on page finish. If it still runs while
     * the overlay is visible, it shows a toast and hides the overlay, so a stalled page is not
     * left covered.
     */
    private Runnable mLoadingTimeoutRunnable;

    /**
     * Posted through mHandler, so the success toast runs on the looper of the thread that
     * constructed the fragment, whatever thread reports the transfer.
     */
    Runnable downloadedRunnable;
    private DownloadListener listener;
    /**
     * Bound to the looper of the constructing thread; onDestroy removes every pending message, a
     * queued download toast included, and then nulls it.
     */
    private Handler mHandler = new Handler();

    // 是否為 iframe 模式 (開啟無關閉按鈕的遊戲畫面時)
    private Boolean isIframeMode = false;

    /**
     * Hybrid request parsers created in initWebView. shouldOverrideUrlLoading asks them in this
     * order, and the first whose isNativeRequest matches handles the URL.
     */
    private WebViewUtils mUtils = null;
    private NativeUtils mAppUtils = null;
    private NotifyUtils mNotifyUtils = null;
    /**
     * Built in onStart from a soft reference to the current WebView and used by every callback
     * that answers the page. It is nulled when onCreateView replaces the WebView and again in
     * onDestroy.
     */
    private WebViewController mWebViewController = null;

    // 是否 fragment 在建立 webView 時就隱藏 (只顯示loading icon)
    private boolean mIsHide = false;
    /**
     * When false, oppsView is never looked up and errorShowTime is forced to 0, so load errors
     * neither show the retry view nor close the screen.
     */
    private boolean mIsShowOopsView = true;
    // 如果有錯誤訊息干擾, 則多久後會自動關閉畫面
    private long errorShowTime;

    /**
     * Loads the URL with pull-to-refresh off and no automatic close after an error.
     */
    public static WebViewFragment getInstance(String url) {
        return getInstance(url, false);
    }

    /**
     * Delegates with a zero error delay, so onError never schedules closeFullView for a fragment
     * built this way.
     */
    public static WebViewFragment getInstance(String url, boolean canRefresh) {
        return getInstance(url, canRefresh, 0);
    }

    /**
     * The only factory that also stores the hide and retry-view flags. The other factories leave
     * them out, so onCreate falls back to visible with the retry view shown.
     */
    public static WebViewFragment getInstance(String url, boolean canRefresh, long showErrorTime, boolean isHide, boolean isShowOopsView) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_STRING_URL, url);
        bundle.putBoolean(BUNDLE_BOOLEAN_REFRESH, canRefresh);
        bundle.putLong(BUNDLE_LONG_SHOW_TIME, showErrorTime);
        bundle.putBoolean(BUNDLE_IS_HIDE, isHide);
        bundle.putBoolean(BUNDLE_IS_SHOW_OOPS_VIEW,isShowOopsView);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // 多加了錯誤訊息顯示時間 (毫秒), 如果是加載自訂錯誤訊息會有用到
    public static WebViewFragment getInstance(String url, boolean canRefresh, long showErrorTime) {
        // Leaves the HTML flag unset, so onCreate treats the fragment as URL mode.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_STRING_URL, url);
        bundle.putBoolean(BUNDLE_BOOLEAN_REFRESH, canRefresh);
        bundle.putLong(BUNDLE_LONG_SHOW_TIME, showErrorTime);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The parameter order (String, long, boolean) tells this overload apart from the URL one
     * taking (String, boolean, long). This one sets the HTML flag, so initWebView calls loadData
     * with the string instead of loadUrl.
     */
    public static WebViewFragment getInstance(String html, long showErrorTime, boolean canRefresh) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_STRING_HTML, html);
        bundle.putBoolean(BUNDLE_BOOLEAN_REFRESH, canRefresh);
        bundle.putLong(BUNDLE_LONG_SHOW_TIME, showErrorTime);
        bundle.putBoolean(BUNDLE_BOOLEAN_ISHTML, true);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Throws a RuntimeException at once when the host does not implement WebAppControlListener. It
     * also builds the download toast, the download listener and the loading timeout here, so they
     * exist before any page starts; onDetach nulls all of them again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebAppControlListener) mListener = (WebAppControlListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement WebAppControlListener");
        downloadedRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.wc_download_finish, Toast.LENGTH_SHORT).show();
            }
        };
        listener = new DownloadListener() {
            @Override
            public void sendMessage(TransferInfo transferInfo) {
                // Only a Success status posts the toast; every other status is ignored.
                if (transferInfo.getStatus() == TransferStatus.Success) {
                    mHandler.post(downloadedRunnable);
                }
            }
        };
        mLoadingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The visibility check makes a timeout that fires after the overlay was already
                // hidden do nothing.
                if (rl_loading != null && rl_loading.getVisibility() == View.VISIBLE) {
                    Toast.makeText(mContext, "Loading...", Toast.LENGTH_LONG).show();
                    showLoadingView(false);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads every argument once. getArguments is expected to be non-null, which holds for
        // instances built through the getInstance factories.
        mIsHtml = getArguments().getBoolean(BUNDLE_BOOLEAN_ISHTML, false);
        mHtml = getArguments().getString(BUNDLE_STRING_HTML, "");
        mUrl = getArguments().getString(BUNDLE_STRING_URL, "");
        mIsHide = getArguments().getBoolean(BUNDLE_IS_HIDE, false);
        mIsShowOopsView = getArguments().getBoolean(BUNDLE_IS_SHOW_OOPS_VIEW, true);
        // With the retry view turned off the delay is forced to 0, so onError never schedules an
        // automatic close.
        errorShowTime = mIsShowOopsView ? getArguments().getLong(BUNDLE_LONG_SHOW_TIME, 0) : 0;
    }

    // Prevent memory leak
    private MutableContextWrapper mContextWrapper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The wrapper is created once per fragment and reused when the view is recreated. Its base
        // is reset to mContext on each call, and onPageStarted later switches it to the activity.
        if (mContextWrapper == null)
            mContextWrapper = new MutableContextWrapper(mContext);
        mContextWrapper.setBaseContext(mContext);

        Log.e(TAG, "onCreateView");
        // When the view is recreated while the old WebView still exists, that WebView is blanked,
        // paused, cleared and destroyed first. The controller bound to it is dropped so that
        // onStart binds a new one to the new WebView.
        if(mWebView != null){
            mWebView.loadUrl("about:blank");
            mWebView.onPause();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            mWebViewController = null;
        }
        View view = inflater.inflate(R.layout.fragment_transparent_web, container, false);
        SwipeRefreshLayout swipeRefreshLayout =  view.findViewById(R.id.swipeRefreshLayout);

        // The WebView is built in code on the wrapper context rather than inflated from the
        // layout, then added to the SwipeRefreshLayout as a full-size child.
        mWebView = new WebView(mContextWrapper);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);

        swipeRefreshLayout.addView(mWebView);

        // The transparent background, set again in onPageStarted, lets the layout behind the
        // WebView show through.
        mWebView.setBackgroundColor(0x00000000);
        // Registering routes long presses to onCreateContextMenu; onDestroyView unregisters.
        registerForContextMenu(mWebView);

        if (mIsHide) {
            // In hidden mode the WebView still lays out and loads but draws nothing; only the
            // loading overlay is seen.
            mWebView.setAlpha(0.0f);
        }

        rl_loading = view.findViewById(R.id.rl_loading);
        // The retry icon is looked up and made clickable only when enabled; otherwise oppsView
        // stays null.
        if(mIsShowOopsView){
            oppsView = view.findViewById(R.id.oppsIcon);
            oppsView.setOnClickListener(this);
        }

        // 不記錄 PRD log
        WebView.setWebContentsDebuggingEnabled(false);
        return view;
    }

    /**
     * Answers the page by calling functionName with the notification state wrapped in double
     * quotes, for example a state of true gives handler("true").
     */
    @Override
    public void getNotifyStatus(String functionName) {
        PushqManager notify = PushqManager.getInstance();
        String result = String.valueOf(notify.isNotifyEnable(mContext));

        String javaScript = functionName+"(\"" + result + "\")";
        mWebViewController.execJS(javaScript);
    }

    @Override
    public void setNotifyEnable(boolean enable) {
        PushqManager.getInstance().setNotifyEnable(mContext, enable);
    }

    /**
     * Only the retry icon is wired to this listener, so clicks from any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.oppsIcon) {
            reloadWebView();
        }
    }

    /**
     * Undoes what onError did: hides the retry view, shows the loading overlay and makes the
     * WebView visible again. The reload then passes through onPageStarted, which restarts the
     * 30-second timeout.
     */
    private void reloadWebView() {
        if (oppsView != null)
            oppsView.setVisibility(View.GONE);
        rl_loading.setVisibility(View.VISIBLE);
        mWebView.reload();
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Configuration and the first load happen here, after onCreateView, so that the swipe layout
     * used by the scroll listener and the overlays already exist.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(mWebView);
        initSwipeView(view);
    }

    // 長按圖片顯示 context menu 及下載圖片
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A new listener is built on every long press and captures this press's hit-test result,
        // so the save action downloads the image that was actually pressed.
        super.onCreateContextMenu(menu, v, menuInfo);

        final WebView.HitTestResult result = mWebView.getHitTestResult();
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            // When a file of the same name already exists, inserts a time stamp before the first
            // dot. For example, photo.tar.gz saved at 14:05:09 becomes photo_140509.tar.gz. A name
            // without a dot gets the stamp at its end, because dotPos becomes the length and the
            // extension is empty.
            private void checkFileExist(TransferInfo transferInfo) {
                String filePathAndName = String.format("%s%s%s", transferInfo.getLocalPath(), File.separator, transferInfo.getFileName());
                File file = new File(filePathAndName);
                if (file.exists()) {
                    // rename transferInfo
                    int dotPos = transferInfo.getFileName().indexOf(".");
                    if (dotPos < 0) {
                        dotPos = transferInfo.getFileName().length();
                    }
                    String name = transferInfo.getFileName().substring(0, dotPos);

                    String ext = transferInfo.getFileName().substring(dotPos, transferInfo.getFileName().length());
                    SimpleDateFormat format = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
                    name = String.format("%s_%s%s", name, format.format(new Date()), ext);
                    transferInfo.setFileName(name);
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.saveImage) {
                    // Saves into the public DCIM directory and creates it when it is missing.
                    File localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (!localPath.exists()) {
                        localPath.mkdirs();
                    }
                    TransferInfo transferInfo = new TransferInfo(1);
                    transferInfo.setLocalPath(localPath.getAbsolutePath());

                    // For an http(s) image the URL itself is the download path, and its last path
                    // segment becomes the file name.
                    if (result.getExtra().startsWith("http") || result.getExtra().startsWith("https")) {
                        transferInfo.setTransferPath(result.getExtra());
                        Uri uri = Uri.parse(result.getExtra());
                        transferInfo.setFileName(uri.getLastPathSegment());
                    } else {
                        // Any other extra is split on commas. Exactly two parts, as in
                        // data:image/png;base64,AAAA, means a header and a payload: the header
                        // names the file and the payload becomes the transfer path. Any other
                        // count uses the fixed name qrcode.png with the first part as the path.
                        String[] info = result.getExtra().split("[,]");
                        if (info.length == 2) {
                            transferInfo.setFileName(convertImageName(info[0]));
                            transferInfo.setTransferPath(info[1]);
                        } else {
                            transferInfo.setFileName("qrcode.png");
                            transferInfo.setTransferPath(info[0]);
                        }
                    }

                    // rename if it exist
                    checkFileExist(transferInfo);
                    // The listener is set on the shared TaskCenter before each download so the
                    // success toast reaches this fragment; onDetach clears it.
                    TaskCenter.getInstance().setNotificationMediator(listener);
                    TaskCenter.getInstance().addDownloadTask(transferInfo);
                    return true;
                }
                return false;
            }

            // Takes the text after the first slash of the header and cuts it at the first
            // semicolon to get the extension. For example, data:image/png;base64 yields png,
            // giving pay-yyyyMMdd_HHmmss.png. A header without a slash makes the index 1 lookup
            // throw ArrayIndexOutOfBoundsException.
            private String convertImageName(String info) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
                String fileNameStr = info.split("[/]")[1];
                int start = fileNameStr.indexOf(';');
                if (start != -1) {
                    fileNameStr = fileNameStr.substring(0, start);
                }
                return String.format("pay-%s.%s", format.format(new Date()), fileNameStr);
            }
        };

        // The save item is offered only for image hits whose extra carries the copy marker or does
        // not start with http, such as a data URI; a plain http image gets no menu.
        if ((result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && (result.getExtra().contains(IMAGE_URL_PARM) || !result.getExtra().startsWith("http"))) {
            // Menu options for an image.
            menu.add(0, R.id.saveImage, 0, R.string.wc_download_img).setOnMenuItemClickListener(menuItemClickListener);
        }
    }

    /**
     * Enables pull-to-refresh only when the argument allows it. A pull hides the swipe spinner at
     * once and reloads, and onPageStarted then shows the loading overlay in its place.
     */
    private void initSwipeView(View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mUserSettingCanRefresh = getArguments().getBoolean(BUNDLE_BOOLEAN_REFRESH, false);
        if (mUserSettingCanRefresh) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mWebView.reload();
                }
            });
        } else {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Creates the controller only when none exists. onCreateView nulls it whenever it replaces the
     * WebView, so the next onStart binds to the new one.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mWebViewController == null)
            mWebViewController = new WebViewController(new SoftReference<WebView>(mWebView));
    }

    /**
     * Expects onStart to have created the controller already, which the fragment lifecycle ensures
     * before pause and resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWebViewController.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebViewController.onResume();
    }

    /**
     * Only unregisters the context menu. The WebView itself lives on until onDestroy or onDetach,
     * or until the next onCreateView replaces it.
     */
    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            unregisterForContextMenu(mWebView);
        }
        super.onDestroyView();
    }

    /**
     * Cancels a pending loading timeout first so it cannot touch the overlay after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (mWebViewClientHandler != null) {
            mWebViewClientHandler.removeCallbacks(mLoadingTimeoutRunnable);
            mWebViewClientHandler = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mWebView != null) {
            // Restores the base to mContext before destroying, so the wrapper stops referring to
            // the activity set in onPageStarted.
            if (mContextWrapper != null) {
                // restore the base context
                mContextWrapper.setBaseContext(mContext);
            }
            // Blanks, pauses, clears history and removes child views before destroy, then nulls
            // the reference so onDetach skips the same teardown.
            mWebView.loadUrl("about:blank");
            mWebView.onPause();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mUtils = null;
        mAppUtils = null;
        mNotifyUtils = null;
        mWebViewController = null;
        // The upload callbacks are dropped without an answer; a chooser result that arrives later
        // finds both null and is ignored.
        mFilePathCallback = null;
        mUploadMessage = null;
        super.onDestroy();
    }

    /**
     * Does nothing when the fragment is not added or the WebView is gone.
     */
    public void loadUrl(String url) {

        if (isAdded() && mWebView != null)
            mWebView.loadUrl(url);
    }

    /**
     * With a null encoding loadData treats the text as URL-encoded rather than base64, so
     * characters such as # and % in the HTML must be percent-encoded.
     */
    public void loadHtml(String html) {
        if (isAdded() && mWebView != null)
            mWebView.loadData(html, "text/html", null);
    }

    /**
     * Path of the camera output file made for the current chooser. onActivityResult uses it when
     * the result carries no data, and removeTempPhotoFile deletes it otherwise.
     */
    private String mCameraPhotoPath = null;
    /**
     * Request codes that onActivityResult uses to route results: the file chooser here and the QR
     * scanner below.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 52013;
    /**
     * The single-Uri form comes from the openFileChooser variants and the array form from
     * onShowFileChooser; onActivityResult answers whichever one is set.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mFilePathCallback = null;

    private static final int QRCODE_SCANNER_REQUEST_CODE = 52014;
    /**
     * Main-looper handler used only for the loading timeout; the WebViewClient posts and removes
     * the same runnable on it.
     */
    private Handler mWebViewClientHandler = new Handler(Looper.getMainLooper());

    public void openImageChooserActivity() {
        Intent chooserIntent = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            File imageFile = null;
            try {
                imageFile = FileUtils.createImageFile();
                Uri uri = Uri.fromFile(imageFile);
                mCameraPhotoPath = uri.getPath();
                chooserIntent = ImageUtils.startCameraAndPicker(getActivity(), uri, "Image From：");
            } catch (IOException ex) {
                Log.e(TAG, "Unable to create Image File", ex);
                chooserIntent = ImageUtils.startImagePicker("Image From：");
            }
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File imageFile = null;
            try {
                imageFile = FileUtils.createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Without an output file the camera option is dropped, and the chooser offers only the
            // content picker.
            if (imageFile != null) {
                Uri outputUri = Uri.fromFile(imageFile);
                mCameraPhotoPath = outputUri.getPath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(final WebView webView) {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Handles file inputs in the page. Every variant stores its callback and opens the same
        // chooser, and onActivityResult later answers that callback.
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            // SDK >= 4.1 , SDK < 5.0
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Log.e("HWLog", "SDK >= 4.1, SDK < 5.0 Choose Image: uploadFile=>" + uploadFile + " acceptType=>" + acceptType + " capture=>" + capture);
                mUploadMessage = uploadFile;
                openImageChooserActivity();
            }

            // A still-pending array callback is answered with null first, releasing the page that
            // opened the earlier chooser before the new callback is stored. Returning true tells
            // the WebView that this fragment owns the callback and will call onReceiveValue.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                openImageChooserActivity();

                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Offscreen pre-raster exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23){
            webSettings.setOffscreenPreRaster(true);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // A fixed text zoom of 100 keeps page text from following the system font size setting.
        webSettings.setTextZoom(100);

        boolean canPullRefresh = getArguments().getBoolean(BUNDLE_BOOLEAN_REFRESH, false);
        // enable pull to refresh
        if(canPullRefresh) {
            // Swipe is allowed only while the page is scrolled to its top and the runtime switch
            // is on, so pulling down mid-page scrolls the page instead of reloading it.
            webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (webView.getScrollY() == 0 && mUserSettingCanRefresh)
                        mSwipeRefreshLayout.setEnabled(true);
                    else
                        mSwipeRefreshLayout.setEnabled(false);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, HTTP subresources on an HTTPS page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The helpers are created before the client is set, because shouldOverrideUrlLoading
        // dereferences them on every navigation.
        mUtils = new WebViewUtils();
        mAppUtils = new NativeUtils();
        mNotifyUtils = new NotifyUtils();

        webView.setWebViewClient(new WebViewClient() {
            // Builds a message for the primary error for the log only, then always cancels, so any
            // certificate error stops that load. The question in the message is never shown to the
            // user.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += "\"SSL Certificate Error\" Do you want to continue anyway?.. YES";

                Log.e(TAG, message);
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading " + url);
                Uri uri = Uri.parse(url);
                try {
                    if (mUtils.isNativeRequest(url)) {
                        mUtils.exec(url, WebViewFragment.this);
                        return true;
                    } else if (mAppUtils.isNativeRequest(url)) {
                        mAppUtils.exec(url, WebViewFragment.this);
                        return true;
                    } else if (mNotifyUtils.isNativeRequest(url)) {
                        mNotifyUtils.exec(url, WebViewFragment.this);
                        return true;
                    } else if (url.startsWith("native://")) {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException e) {
                    onHybridError(uri);
                    return true;
                }

                // Intent scheme
                if (Objects.requireNonNull(uri.getScheme()).startsWith("intent")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        getActivity().getApplication().startActivity(intent);
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Carrier scheme
                if (!Objects.requireNonNull(uri.getScheme()).startsWith("http")) {
                    try {
                        PackageManager packageManager = getActivity().getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent.resolveActivity(packageManager) != null)
                            startActivity(intent);
                        else
                            showAlertDialog(getString(R.string.wc_string_link_is_not_open), null);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.d("TAG", "此連結無法開啟");
                        e.printStackTrace();
                    }
                    return false;
                }

                // Regular http/https link, otherwise return false
                if (url.contains(BLANK_URL_PARM)) {
                    startNewTaskBrowser(uri);
                    return true;
                }
                return false;
            }

            // Restarts the 30-second timeout for each navigation and shows the overlay. Switching
            // the wrapper base to the activity gives the WebView an activity context while a page
            // is loaded.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebViewClientHandler.removeCallbacks(mLoadingTimeoutRunnable);
                view.setBackgroundColor(0x00000000);
                showLoadingView(true);
                mWebViewClientHandler.postDelayed(mLoadingTimeoutRunnable, 30000);
                if (mContextWrapper != null) {
                    mContextWrapper.setBaseContext(getActivity());
                }
            }

            // Cancels the timeout and clears both the swipe spinner and the overlay. The layer is
            // hardware from API 19 and software below it.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebViewClientHandler.removeCallbacks(mLoadingTimeoutRunnable);
                mSwipeRefreshLayout.setRefreshing(false);
                showLoadingView(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // Only logs the method, URL, status and body stream; HTTP errors never show the retry
            // view.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                String log = String.format("onReceivedHttpError - %s %s\n response: %s %s",
                        request.getMethod(),
                        request.getUrl(),
                        errorResponse.getStatusCode(),
                        errorResponse.getData());
                Log.e("TAG", log);
            }

            // API 23 form; like the older form below, it reduces the error to the URL and passes
            // it to onError, dropping the code and description.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                this.onError(view, request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                this.onError(view, failingUrl, errorCode, description);
            }

            private void onError(WebView view, String url, int errorCode, String description) {
                onError(view, url);
            }

            // Acts only for hosts recorded by addCheckDomainError, so errors on other hosts are
            // ignored, and it also skips speedtest.png requests. For a recorded host it swaps the
            // WebView for the retry view, except in iframe mode, which returns before anything
            // else. When errorShowTime is non-zero it then asks the host to close the full view
            // after that many milliseconds; for example, 3000 closes it three seconds after the
            // error.
            private void onError(WebView view, String url) {
                try {
                    Uri parsedUri = Uri.parse(url);
                    if (!needCheckDomain(parsedUri.getHost()))
                        return;
                    if (parsedUri.toString().contains("speedtest.png"))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (oppsView != null) {
                    // iframe 模式下不顯示錯誤畫面
                    if (isIframeMode) {
                        Log.d(LOG_TAG, " this is isIframeMode oppsView!!!");
                        return;
                    }
                    oppsView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                }
                if (errorShowTime != 0) {
                    // This is a new Handler, not mHandler, so onDestroy does not cancel it; the
                    // isAdded and null checks in the runnable guard the delayed close instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && mListener != null) {
                                mListener.closeFullView(null);
                            }
                        }
                    }, errorShowTime);
                }
            }
        });

        // Each call appends to the string the previous call produced, so the app tokens accumulate
        // in order after the default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /JDBApp");
        webSettings.setUserAgentString(webSettings.getUserAgentString() +
                " NativeApp/Android Hybrid v1.14.0 " +
                "applicationId/com.velrotro.gpms365.jtg appScheme/ocms-jtg");

        // The login token marker is added only on devices that FingerPrintUtils reports as
        // supported.
        if (FingerPrintUtils.isDeviceSupported(this.getContext())) {
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " TokenLogin");
        }

        // Only for URLs containing one fixed host, a mobile OS suffix is appended after the app
        // tokens.
        if (mUrl.contains("mobile22.gameassists.co.uk")) {
            webSettings.setUserAgentString(webSettings.getUserAgentString() +
                    " (iPhone; CPU iPhone OS 10_3_3 like Mac OS X)");
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies can be allowed only from API 21, and only per WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        CookieManager.setAcceptFileSchemeCookies(true);

        // First load of the fragment: mIsHtml is true only for the HTML factory.
        if (!mIsHtml) {
            webView.loadUrl(mUrl);
        } else {
            webView.loadData(mHtml, "text/html", null);
        }
    }

    /**
     * Implemented by the hosting activity; onAttach enforces this, and the callbacks below forward
     * full-view, main-page and close requests to it.
     */
    public interface WebAppControlListener {
        void showFullView(String url, boolean showWebControl);

        void openUrlInTab(int type, String url);

        void showFullViewWithHtml(String html, boolean showWebControl);

        void closeFullView(String redirectUrl);

        void multilogin();

        void enterMainPage();

        void startGame(String url);

        void callLoginView(int type, String url);
    }

    /**
     * Uses mContext with NEW_TASK and MULTIPLE_TASK so the link opens in a separate task, and
     * returns quietly when mContext is null.
     */
    private void startNewTaskBrowser(Uri uri) {
        if (mContext == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Picks the activity with a close button or the plain one. Choosing the plain one sets iframe
     * mode, so load errors stop replacing the page with the retry view until closeFullView resets
     * it.
     */
    private void startNewSlotGameActivity(String url, boolean isLandscape, boolean hasCloseButton) {
        if (!isAdded() || getActivity() == null)
            return;

        Intent intent;
        if (hasCloseButton) {
            intent = new Intent(mContext, SlotGameWithCloseBtActivity.class);
        } else {
            isIframeMode = true;
            intent = new Intent(mContext, SlotGameActivity.class);
        }
        intent.putExtra("BUNDLE_URL", url);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        // Landscape maps to SCREEN_ORIENTATION_SENSOR and otherwise to NOSENSOR. Starting from the
        // activity sends the result to the activity rather than to this fragment.
        intent.putExtra("BUNDLE_ORIENTATION", isLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Activity activity = getActivity();
        if (activity != null)
            activity.startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    /**
     * Unlike startNewSlotGameActivity it has no isAdded check, so getActivity must be non-null
     * when it is called.
     */
    private void startJdbFishMachineGameActivity(String url, boolean isLandscape) {
        Intent intent = new Intent(getActivity(), JdbFishMachineGameActivity.class);
        intent.putExtra("BUNDLE_URL", url);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        intent.putExtra("BUNDLE_ORIENTATION", isLandscape ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getActivity().startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    /**
     * Expects rl_loading to have been set by onCreateView.
     */
    private void showLoadingView(boolean visible) {
        rl_loading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Logs and forwards to the host; mListener must be set, which holds between onAttach and
     * onDetach.
     */
    @Override
    public void openFullView(String url, boolean showWebControl) {
        Log.d(LOG_TAG, "openFullView " + url + " showBackBtn " + showWebControl);
        mListener.showFullView(url, showWebControl);
    }

    @Override
    public void openFullViewWithHtml(String html, boolean showWebControl) {
        Log.d(LOG_TAG, "openFullViewWithHtml " + html + " showBackBtn " + showWebControl);
        mListener.showFullViewWithHtml(html, showWebControl);
    }

    @Override
    public void openExternalBrowser(String url) {
        startNewTaskBrowser(Uri.parse(url));
    }

    /**
     * Called by the page, by onHybridError and by its dialog runnable. It resets iframe mode
     * before passing the redirect URL, which may be null, on to the host.
     */
    @Override
    public void closeFullView(String redirectUrl) {
        Log.d(LOG_TAG, "closeFullView ");
        // 模式恢復
        isIframeMode = false;
        mListener.closeFullView(redirectUrl);
    }

    @Override
    public void enterMainPage() {
        Log.d(LOG_TAG, "enterMainPage ");
        mListener.enterMainPage();
    }

    /**
     * Removes the dashes from the device UUID, appends a fixed package-style suffix and takes the
     * MD5 hash, then passes it quoted to functionName. The same device always gets the same value.
     */
    @Override
    public void getUUID(String functionName) {
        DeviceInfo info = new DeviceInfo(mContext);
        String uuid = Encryption.getInstance().MD5(info.getUUID().replace("-", "") + "com.velrotro.gpms365.jtg");

        String javaScript = functionName + "(\"" + uuid + "\")";
        mWebViewController.execJS(javaScript);
    }

    /**
     * MG and PT open as slot games with a close button. JDB with gType 1, 2 or 3 goes to
     * launchJdbCasinoGameByNativeV2; a missing or other gType opens as a slot game. For example,
     * gType=2 takes the casino path and gType=7 the slot path. Other games do nothing.
     */
    @Override
    public void launchGame(NativeUtils.EGames game, Uri gameUrl, Uri launchUrl, boolean isLandscape) {

        switch (game) {
            case MG:
                startNewSlotGameActivity(gameUrl.toString(), isLandscape, true);
                break;
            case PT:
                startNewSlotGameActivity(gameUrl.toString(), isLandscape, true);
                break;
            case JDB:
                String gameType = launchUrl.getQueryParameter("gType");
                if (!TextUtils.isEmpty(gameType) &&
                        (gameType.equalsIgnoreCase("1") ||
                                gameType.equalsIgnoreCase("2") ||
                                gameType.equalsIgnoreCase("3"))) {
                    launchJdbCasinoGameByNativeV2(gameUrl, isLandscape);
                } else {
                    startNewSlotGameActivity(gameUrl.toString(), isLandscape, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replies with a fixed version string rather than one read from package info, unlike
     * getAppInfo.
     */
    @Override
    public void getAppVersion(String functionName) {
        String result = "1.7.10610";

        String javaScript = functionName + "(\"" + result + "\")";
        mWebViewController.execJS(javaScript);
    }

    /**
     * Repeats the WebView teardown of onDestroy when it has not run yet, detaches the download
     * listener from TaskCenter, and nulls the host listener and runnables. Callbacks that use
     * mListener must not run after this.
     */
    @Override
    public void onDetach() {
        if (mWebView != null) {
            if (mContextWrapper != null) {
                // restore the base context
                mContextWrapper.setBaseContext(mContext);
            }
            mWebView.loadUrl("about:blank");
            mWebView.onPause();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if (listener != null) {
            TaskCenter.getInstance().setNotificationMediator(null);
            listener = null;
        }
        mListener = null;
        downloadedRunnable = null;
        mLoadingTimeoutRunnable = null;
        super.onDetach();
    }

    /**
     * For the file chooser the array callback takes precedence over the single one. OK with data
     * sends that URI and deletes the temp photo; OK without data sends the camera file; a cancel
     * deletes the temp photo and sends null. Whichever callback is set is always answered and then
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (mFilePathCallback != null) {
                Uri results[] = null;
                if (resultCode == Activity.RESULT_OK) {
                    // Check that the response is a good one
                    if (intent != null && intent.getData() != null) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                        removeTempPhotoFile();
                    } else {
                        // If there is not data, then we may have taken a photo
                        if (null != mCameraPhotoPath)
                            results = new Uri[]{Uri.fromFile(new File(mCameraPhotoPath))};
                    }
                } else {
                    removeTempPhotoFile();
                }

                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;

            } else if (mUploadMessage != null) {
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.getData() != null) {
                        // The single-Uri form converts the content URI to a file path through
                        // FileUtils before answering.
                        result = Uri.fromFile(FileUtils.getFilePathFromContentUri(mContext, intent));
                        removeTempPhotoFile();
                    } else if (!TextUtils.isEmpty(mCameraPhotoPath))
                        result = Uri.fromFile(new File(mCameraPhotoPath));
                } else
                    removeTempPhotoFile();

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == QRCODE_SCANNER_REQUEST_CODE) {
            // The callback name comes back in the scanner's result extras, and nothing is sent
            // when it is empty. String.valueOf turns null content into the text null before
            // quoting, so a missing result reaches the page as "null".
            String functionName = null;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String content = intent.getStringExtra("SCANNER_RESULT_DATA");
                if (intent.getExtras() != null)
                    functionName = intent.getExtras().getString(BUNDLE_KEY_CALLBACK_FUNCTION_NAME, "");

                Log.d(TAG, "callback func name:" + functionName);
                if (!TextUtils.isEmpty(functionName)) {
                    // escape the scanned content so it stays a JS string literal
                    String javaScript = functionName + "(" + JSONObject.quote(String.valueOf(content)) + ")";
                    mWebViewController.execJS(javaScript);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Deletes only a regular file, and clears the path in every case so a later result cannot
     * reuse it.
     */
    private void removeTempPhotoFile() {
        if (!TextUtils.isEmpty(mCameraPhotoPath)) {
            File photoFile = new File(mCameraPhotoPath);
            if (photoFile.exists() && photoFile.isFile()) {
                photoFile.delete();
            }
        }
        mCameraPhotoPath = null;
    }

    @Override
    public void launchGame(NativeV2Utils.EGames game, NativeV2Utils.ECategory category, Uri gameUrl, boolean isLandscape, boolean hasCloseButton) {

        // 將註冊錯誤的 host 記起來
        WebViewFragment.addCheckDomainError(gameUrl.getHost());

        if (game == NativeV2Utils.EGames.JG) {
            Intent intent = new Intent(getActivity(), JgGameActivity.class);
            intent.putExtra("BUNDLE_URL", gameUrl.toString());
            intent.putExtra("BUNDLE_FULL_SCREEN", true);
            intent.putExtra("BUNDLE_ORIENTATION", isLandscape ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            getActivity().startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
        } else if (game == NativeV2Utils.EGames.ISB) {
            startNewSlotGameActivity(gameUrl.toString() + "&allowFullScreen=false", isLandscape, hasCloseButton);
        } else {
            startNewSlotGameActivity(gameUrl.toString(), isLandscape, hasCloseButton);
        }
    }

    /**
     * Ignores a null or empty URL before the host is recorded.
     */
    @Override
    public void launchSlotGameByNativeV2(NativeV2Utils.EGames game, Uri gameUrl, Uri launchUrl, boolean isLandscape, boolean hasCloseButton) {
        if (gameUrl == null || TextUtils.isEmpty(gameUrl.toString()))
            return;
        // 將註冊錯誤的 host 記起來
        WebViewFragment.addCheckDomainError(gameUrl.getHost());
        startNewSlotGameActivity(gameUrl.toString(), isLandscape, hasCloseButton);
    }

    /**
     * Opens the game in WebViewActivity, added hidden with the loading view shown; gameUrl must be
     * non-null because getHost is called first.
     */
    @Override
    public void launchJdbCasinoGameByNativeV2(Uri gameUrl, boolean isLandscape) {
        // 將註冊錯誤的 host 記起來
        WebViewFragment.addCheckDomainError(gameUrl.getHost());

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("BUNDLE_URL", gameUrl.toString());
        intent.putExtra("BUNDLE_HIDE", true);// 現在的情況需要預先加到畫面上, 之後再顯示
        intent.putExtra("BUNDLE_SHOW_LOADING", true);
        getActivity().startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    /**
     * Same null and empty guard as the slot launch, applied before the host is recorded.
     */
    @Override
    public void launchJdbFishMachineGameByNativeV2(Uri gameUrl, boolean isLandscape) {
        // 將註冊錯誤的 host 記起來
        if (gameUrl == null || TextUtils.isEmpty(gameUrl.toString()))
            return;
        WebViewFragment.addCheckDomainError(gameUrl.getHost());
        startJdbFishMachineGameActivity(gameUrl.toString(), isLandscape);
    }

    /**
     * Updates the runtime switch as well as the layout, so the scroll listener keeps the choice on
     * later scrolls.
     */
    @Override
    public void setPullRefresh(boolean isOpen) {
        mUserSettingCanRefresh = isOpen;
        mSwipeRefreshLayout.setEnabled(isOpen);
    }

    /**
     * Like startNewSlotGameActivity but passes HTML instead of a URL. It neither sets iframe mode,
     * records a host nor checks isAdded.
     */
    @Override
    public void launchGameByHtmlCode(NativeV2Utils.EGames game, NativeV2Utils.ECategory category, String gameHtml, boolean isLandscape, boolean hasCloseButton) {
        Intent intent = null;
        if (hasCloseButton) {
            intent = new Intent(getActivity(), SlotGameWithCloseBtActivity.class);
        } else {
            intent = new Intent(getActivity(), SlotGameActivity.class);
        }
        intent.putExtra("BUNDLE_HTML", gameHtml);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        intent.putExtra("BUNDLE_ORIENTATION", isLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getActivity().startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    /**
     * Sends back only the result, quoted as a JSON string, so quotes inside it cannot end the
     * JavaScript literal; for example, abc gives cb("abc"). Nothing is sent when the callback name
     * is empty.
     */
    @Override
    public void storageResult(@NotNull String action, @NotNull String key, @NotNull String value, @NotNull String callbackFunctionName, @Nullable String result) {
        if (!callbackFunctionName.isEmpty()) {
            String javaScript = callbackFunctionName + "(" + JSONObject.quote(String.valueOf(result)) + ")";
            mWebViewController.execJS(javaScript);
        }
    }

    /**
     * Returns at once for an empty token. A missing fingerprint or screen lock shows a dialog
     * whose runnable opens system settings. When ready and hosted by MainActivity it runs token
     * login, then passes the token on success or an empty string on failure to the callback. Any
     * other state does nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void verification(@NotNull String message, @NotNull String callbackFunctionName, @NotNull String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        switch (FingerPrintUtils.canFingerprintAvailable(getContext())) {
            case FingerPrintUtils.NO_FINGERPRINT_ENROLLED:
                showAlertDialog(getString(R.string.msg_not_register_any_fingerprint), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                });
                break;
            case FingerPrintUtils.NO_SCREEN_LOCK:
                showAlertDialog(getString(R.string.msg_please_enable_screen_lock), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                });
                break;
            case FingerPrintUtils.READY:
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).verificationTokenLogin(new MainActivity.VerificationCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (!callbackFunctionName.isEmpty()) {
                                String value = isSuccess ? token : "";
                                String javaScript = callbackFunctionName + "(\"" + value + "\")";
                                mWebViewController.execJS(javaScript);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Started from the fragment, so the result returns to this fragment's onActivityResult with
     * the scanner code. The callback name travels in the extras, and the scanner must return it
     * for the page to be answered.
     */
    @Override
    public void openQRCodeScanner(@NotNull String callbackFunctionName) {
        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_CALLBACK_FUNCTION_NAME, callbackFunctionName);
        intent.putExtras(data);
        startActivityForResult(intent, QRCODE_SCANNER_REQUEST_CODE);
    }

    /**
     * Returns true when any Build field matches one of the listed emulator prefixes or substrings;
     * getAppInfo reports the result as isLikeEmulator.
     */
    private boolean isEmulator(){
        if(Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT))
            return true;
        return false;
    }

    /**
     * Builds a JSON object of device and app details and passes it unquoted, as an object literal,
     * to the callback. If a lookup throws, the object keeps only the fields added before the
     * failure and is still sent; for example, a failed package lookup leaves only machineNo.
     */
    @Override
    public void getAppInfo(@NotNull String callbackFunctionName) {
        DeviceInfo info = new DeviceInfo(mContext);
        JSONObject json = new JSONObject();
        try {
            String uuid = PushqManager.getMachineNo(mContext);
            json.put("machineNo", uuid);
            String stringVersion = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
            json.put("deviceType", info.getDeviceModel(requireActivity()));
            json.put("appVersion", info.getAppVersionName("1.7.10610", stringVersion));
            json.put("osVersion", info.getSystemVersion());
            json.put("model", info.getCodeName());
            json.put("tradeMark", info.getTradeMark());
            json.put("isLikeEmulator", isEmulator());

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "callback func name:" + callbackFunctionName);
        if (!TextUtils.isEmpty(callbackFunctionName)) {
            String javaScript = callbackFunctionName + "(" + json.toString() + ")" ;
            mWebViewController.execJS(javaScript);
        }
    }



    // 將註冊錯誤的 host 記起來, 後面看 SDK 錯誤 domain
    public static void addCheckDomainError(String host) {
        // domain 例外判斷
        if (mCheckDomainError == null) mCheckDomainError = new ArrayList<>();
        // Duplicates are skipped, so each host appears once. A null host is stored like any other,
        // and needCheckDomain(null) is then true.
        if (mCheckDomainError.contains(host)) return;
        
        mCheckDomainError.add(host);
    }

    /**
     * True only when the static list exists and holds the host; before the first
     * addCheckDomainError call every host gives false.
     */
    public static boolean needCheckDomain(String host) {
        if (null != mCheckDomainError && mCheckDomainError.contains(host))
            return true;
        return false;
    }

    /**
     * When hosted by MainActivity, an open-full-view request gets the link-cannot-open dialog, and
     * any other failure shows the URL after API Error with a runnable that calls closeFullView.
     * With any other host it closes at once.
     */
    public void onHybridError(Uri uri) {
        // if can't not handle , close it
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            String string = uri.toString();
            if (string.startsWith("native://webview/openfullview") || string.startsWith("native://webview/v2/openfullview")) {
                showAlertDialog(getString(R.string.wc_string_link_is_not_open), null);
            } else {
                ((MainActivity) getActivity()).showDialog("API Error." + uri.toString(), false, new Runnable() {
                    @Override
                    public void run() {
                        closeFullView(null);
                    }
                });
            }
        } else {
            closeFullView(null);
        }

    }

    /**
     * Does nothing when the host is not MainActivity; otherwise the text and the callback, which
     * may be null, are passed to its showDialog.
     */
    private void showAlertDialog(String string, Runnable callback) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDialog(string, false, callback);
        }
    }

}
