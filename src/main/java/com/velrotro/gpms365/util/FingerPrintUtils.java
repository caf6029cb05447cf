/*
 * Checks, in order, for fingerprint hardware, an enrolled fingerprint and a secure lock screen. It
 * returns the code of the first check that fails, or READY when all pass.
 */
package com.velrotro.gpms365.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Whether fingerprint verification can be used on this device.
 */
public class FingerPrintUtils {

    public static final int READY = 0;
    public static final int NO_HARDWARE = 1;
    public static final int NO_FINGERPRINT_ENROLLED = 3;
    public static final int NO_SCREEN_LOCK = 4;

    public static int canFingerprintAvailable(Context context) {
        if (!isDeviceSupported(context)) {
            return NO_HARDWARE;
        }
        // The manager is non-null here because isDeviceSupported has just found it.
        if (!context.getSystemService(FingerprintManager.class).hasEnrolledFingerprints()) {
            return NO_FINGERPRINT_ENROLLED;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        // A missing keyguard service counts the same as no secure lock screen.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            return NO_SCREEN_LOCK;
        }
        return READY;
    }

    public static boolean isDeviceSupported(Context context) {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        // A null manager, meaning no fingerprint service on this device, reads as no hardware.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }
}
