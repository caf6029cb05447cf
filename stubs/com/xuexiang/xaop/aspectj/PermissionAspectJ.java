/*
 * Stand-in for XAOP's permission aspect (com.xuexiang.xaop), which no registry here serves:
 * requests the missing permissions of a @Permission method from its activity, and runs the
 * method body once none is missing.
 */
package com.xuexiang.xaop.aspectj;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.xuexiang.xaop.annotation.Permission;

import org.aspectj.lang.ProceedingJoinPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionAspectJ {

    private static final int REQUEST_CODE = 9001;
    private static final PermissionAspectJ INSTANCE = new PermissionAspectJ();

    public static PermissionAspectJ aspectOf() {
        return INSTANCE;
    }

    public Object aroundJoinPoint(ProceedingJoinPoint joinPoint, Permission permission) throws Throwable {
        Activity activity = (Activity) joinPoint.getThis();
        List<String> missing = new ArrayList<>();
        for (String name : expand(permission.value())) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            return joinPoint.proceed();
        }
        // Unlike XAOP, whose aspect runs the method once the user grants the permissions, this
        // stub only asks for the missing permissions and returns null, so the method body does not
        // run on this call.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return null;
    }

    /** A permission group stands for its permissions. */
    private static List<String> expand(String[] names) {
        List<String> permissions = new ArrayList<>();
        for (String name : names) {
            switch (name) {
                case Manifest.permission_group.CAMERA:
                    permissions.add(Manifest.permission.CAMERA);
                    break;
                case Manifest.permission_group.STORAGE:
                    permissions.addAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    break;
                default:
                    permissions.add(name);
                    break;
            }
        }
        return permissions;
    }
}
