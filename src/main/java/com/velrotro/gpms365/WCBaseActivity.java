/*
 * Base activity that forwards lifecycle calls to its controller and, on every resume, runs an
 * app-version check and asks for runtime permissions through the permission aspect. Each
 * permission method builds an AspectJ join point and closure by hand and hands both to
 * PermissionAspectJ, which can proceed into the matching static body. The API level picks which
 * permission set is asked for. The controller made in onCreate also backs the dialog helpers,
 * which the version-check callbacks call on the UI thread.
 */
package com.velrotro.gpms365;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.velrotro.gpms365.core.version.CustomUpdatePrompter;
import com.velrotro.gpms365.presenter.AppVersionPresenter;
import com.velrotro.gpms365.service.HttpConfig;
import com.xuexiang.xaop.annotation.Permission;
import com.xuexiang.xaop.aspectj.PermissionAspectJ;
import com.xuexiang.xupdate.XUpdate;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class WCBaseActivity extends AppCompatActivity implements AppVersionPresenter.Callback {

    // 权限切面织入所用的连接点与 @Permission 注解缓存
    private static final JoinPoint.StaticPart REQUIRE_PERMISSION_ANDROID13_LATER_PART;
    private static final JoinPoint.StaticPart REQUIRE_PERMISSION_PART;
    private static Annotation requirePermissionAndroid13LaterAnnotation;
    private static Annotation requirePermissionAnnotation;

    static {
        // The method names given to makeMethodSig must match the private permission methods below,
        // whose join points are built from these static parts on every request.
        Factory factory = new Factory("WCBaseActivity.java", WCBaseActivity.class);
        REQUIRE_PERMISSION_ANDROID13_LATER_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "requirePermissionAndroid13Later", "com.velrotro.gpms365.WCBaseActivity", "",
                        "", "", "void"), 51);
        REQUIRE_PERMISSION_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "requirePermission", "com.velrotro.gpms365.WCBaseActivity", "", "", "",
                        "void"), 56);
    }

    /**
     * Lives from onCreate to onDestroy; onResume, onPause and onPostResume use it without a null
     * check, so they must only run in between.
     */
    protected AllInOneController mController;
    private AppVersionPresenter mAppVersionPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = new AllInOneController();
        mAppVersionPresenter = new AppVersionPresenter();
    }

    @Override
    protected void onResume() {
        // The controller sees onResume before the framework does, and the version check and
        // permission request then run on every resume, not only the first.
        mController.onResume();
        super.onResume();
        mAppVersionPresenter.checkAppVersion(this);

        // POST_NOTIFICATIONS exists only from API 33, so newer devices get a set with it and
        // without the storage group, and older ones get the storage group instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requirePermissionAndroid13Later();
        } else {
            requirePermission();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Permission({Manifest.permission_group.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS})
    private void requirePermissionAndroid13Later(){
        try {
            // The join point records this activity as both this and target and reaches the body
            // through the closure's state.
            JoinPoint joinPoint = Factory.makeJP(REQUIRE_PERMISSION_ANDROID13_LATER_PART, this, this);
            PermissionAspectJ aspect = PermissionAspectJ.aspectOf();
            // Order matters: the closure's run reads state[0] as the activity and state[1] as the
            // join point.
            Object[] state = {this, joinPoint};
            // 69648 为 AspectJ 闭包的连接标志
            ProceedingJoinPoint proceedingJoinPoint =
                    new RequirePermissionAndroid13LaterClosure(state).linkClosureAndJoinPoint(69648);
            Annotation annotation = requirePermissionAndroid13LaterAnnotation;
            // The annotation is read by reflection once and cached in a static field;
            // getDeclaredMethod looks it up by name, so renaming the method without this string
            // throws NoSuchMethodException, which reaches the caller unchanged through rethrow.
            if (annotation == null) {
                annotation = WCBaseActivity.class.getDeclaredMethod("requirePermissionAndroid13Later")
                        .getAnnotation(Permission.class);
                requirePermissionAndroid13LaterAnnotation = annotation;
            }
            // The aspect gets the permission list from the annotation; proceeding on the join
            // point calls the closure's run, which reaches requirePermissionAndroid13LaterBody.
            aspect.aroundJoinPoint(proceedingJoinPoint, (Permission) annotation);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Permission({Manifest.permission_group.CAMERA, Manifest.permission_group.STORAGE, Manifest.permission.READ_PHONE_STATE})
    private void requirePermission(){
        try {
            // Same steps as the Android 13+ path, but with its own static join point, closure
            // class and cached annotation, so the two paths never share a cache entry.
            JoinPoint joinPoint = Factory.makeJP(REQUIRE_PERMISSION_PART, this, this);
            PermissionAspectJ aspect = PermissionAspectJ.aspectOf();
            Object[] state = {this, joinPoint};
            // 69648 为 AspectJ 闭包的连接标志
            ProceedingJoinPoint proceedingJoinPoint =
                    new RequirePermissionClosure(state).linkClosureAndJoinPoint(69648);
            Annotation annotation = requirePermissionAnnotation;
            if (annotation == null) {
                annotation = WCBaseActivity.class.getDeclaredMethod("requirePermission")
                        .getAnnotation(Permission.class);
                requirePermissionAnnotation = annotation;
            }
            aspect.aroundJoinPoint(proceedingJoinPoint, (Permission) annotation);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // 取得权限后执行的原方法体
    static final void requirePermissionAndroid13LaterBody(WCBaseActivity activity, JoinPoint joinPoint) {
    }

    /**
     * Reached only through RequirePermissionClosure.run, with the activity and join point captured
     * in requirePermission.
     */
    static final void requirePermissionBody(WCBaseActivity activity, JoinPoint joinPoint) {
    }

    /**
     * Throws any Throwable, checked or not, without wrapping: T is inferred as RuntimeException at
     * the call site and the cast is erased; the return type lets callers write throw rethrow(x) so
     * the compiler sees the path end, though the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    protected void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mController is null after this line, so a showDialog call after destroy shows nothing.
        mController.onDestroy();
        mController = null;
        mAppVersionPresenter = null;
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        mController.onPostResume();
        super.onPostResume();
    }

    @Override
    public boolean callNewVersionCheck() {
        // The update URL is read from HttpConfig on each call and handed to XUpdate with a
        // CustomUpdatePrompter bound to this activity; the method always returns true.
        String updateUrl = HttpConfig.getCheckAppVersionUrl();

        Log.d("HWLog", "mUpdateUrl =>" + updateUrl);
        XUpdate.newBuild(this)
                .updateUrl(updateUrl)
                .updatePrompter(new CustomUpdatePrompter(this))
                .update();
        return true;
    }

    @Override
    public void onUpgradeApp(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onWebMaintenance() {
        // Posted to the UI thread because dialogs must be shown there; the maintenance dialog is
        // cancelable and confirming it runs an empty action.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(getString(R.string.wc_maintenece), true, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    @Override
    public void onError(final String errorMsg) {
        // Shows errorMsg as given, on the UI thread, with cancelable false unlike the maintenance
        // dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(errorMsg, false, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    public void showDialog(String msg, boolean cancelable, AllInOneController.ConfirmDialog confirmDialog) {
        if (mController != null) {
            mController.showDialog(this, msg, cancelable, confirmDialog);
        }
    }

    public void showDialog(String msg, boolean cancelable, final Runnable runnable) {

        // Adapts a Runnable to the controller's callback: confirming runs it only if it is not
        // null, and the button text is always R.string.wc_string_confirm.
        AllInOneController.ConfirmDialog confirmDialog = new AllInOneController.ConfirmDialog() {
            @Override
            public void confirmDialog() {
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public int getNegativeTitle() {
                return R.string.wc_string_confirm;
            }
        };

        showDialog(msg,cancelable,confirmDialog);
    }

}
