package com.velrotro.gpms365;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FingerprintTest extends AppTestBase {

    /**
     * The URL ends in "token=" so each test appends its own token; appending nothing gives the
     * empty-token case.
     */
    private static final String VERIFY = "native://app/v2/verification?message=hi&callback=onToken&token=";
    private ShadowFingerprintManager mFingerprint;

    @Before
    public void fingerprintDevice() {
        // Shadow.extract returns the shadow of the application's real FingerprintManager, so
        // authenticationSucceeds and authenticationFails later drive whatever callback the app
        // registered with it.
        mFingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        mFingerprint.setIsHardwareDetected(true);
        mFingerprint.setHasEnrolledFingerprints(true);
        // With all three preconditions true by default, each test only has to flip the one it is
        // about.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    @Test
    public void matchingFingerGivesTheTokenAndFailedFingerGivesEmpty() throws Exception {
        startMain();
        // Here the device is fingerprint-ready and the user agent ends with the token-login
        // marker; MainActivityTest checks that the marker is absent without this setup.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TokenLogin"));
        navigate(VERIFY + "t0k");
        mFingerprint.authenticationSucceeds();
        // settle runs the pending main-thread work, so the callback's JavaScript has been issued
        // before lastJs reads it.
        settle();
        assertEquals("onToken(\"t0k\")", lastJs());
        navigate(VERIFY + "t0k");
        // A failed scan still answers the same callback, with an empty string rather than no call
        // at all.
        mFingerprint.authenticationFails();
        settle();
        assertEquals("onToken(\"\")", lastJs());
    }

    @Test
    public void noFingerprintEnrolledAsksToRegisterOneInSettings() throws Exception {
        mFingerprint.setHasEnrolledFingerprints(false);
        MainActivity activity = startMain();
        navigate(VERIFY + "t0k");
        assertEquals(activity.getString(R.string.msg_not_register_any_fingerprint), dialogMessage());
        // button2 is the dialog's negative button; this test expects it to open the system
        // Settings screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        settle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noScreenLockAsksToEnableOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        MainActivity activity = startMain();
        navigate(VERIFY + "t0k");
        assertEquals(activity.getString(R.string.msg_please_enable_screen_lock), dialogMessage());
    }

    @Test
    public void emptyTokenOrNoHardwareDoesNothing() throws Exception {
        startMain();
        // An empty token produces neither a dialog nor a JavaScript call.
        navigate(VERIFY);
        assertNull(dialogMessage());
        assertNull(lastJs());

        // Without hardware the command is just as silent, even though a token is present.
        mFingerprint.setIsHardwareDetected(false);
        navigate(VERIFY + "t0k");
        assertNull(dialogMessage());
        assertNull(lastJs());
    }
}
