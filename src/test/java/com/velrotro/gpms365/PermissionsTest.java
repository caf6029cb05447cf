/*
 * Checks which runtime permissions MainActivity asks for at start, by denying some through the
 * application shadow and reading the last request the activity made. The list depends on the SDK
 * level: newer levels ask for camera, phone state and notifications, while level S_V2 asks for
 * camera, both storage permissions and phone state.
 */
package com.velrotro.gpms365;

import android.Manifest;
import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsTest extends AppTestBase {

    /**
     * Denies the three permissions of the newer list, starts MainActivity and returns the array
     * from its last request.
     */
    private String[] requestedOnStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        return shadowOf(startMain()).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void android13AndLaterAsksForCameraPhoneAndNotifications() throws Exception {
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS}, requestedOnStart());
    }

    @Test
    public void onlyMissingPermissionsAreAskedFor() throws Exception {
        // Only phone state is denied, so the permissions that are already granted are left out of
        // the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(startMain()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void allGrantedAsksForNone() throws Exception {
        // No request at all leaves getLastRequestedPermission null.
        assertNull(shadowOf(startMain()).getLastRequestedPermission());
    }

    @Test
    public void olderAndroidAsksForCameraStorageAndPhone() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to S_V2 for this start; the finally block restores it so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, requestedOnStart());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
