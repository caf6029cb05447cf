/*
 * Launcher activity that opens the server's home page in the inherited web view screen and can ask
 * for a fingerprint. The home URL is put into the starting intent only when the intent has none.
 * enterMainPage reloads the same home URL into the page fragment.
 */
package com.velrotro.gpms365;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;

import com.velrotro.gpms365.service.HttpConfig;

/**
 * The launcher screen: the operator's home page in a {@link WebViewFragment}.
 */
public class MainActivity extends WebViewActivity {

    public interface VerificationCallback {
        void onResult(boolean isSuccess);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (!getIntent().hasExtra(BUNDLE_URL)) {
            // Done before super.onCreate, so the URL is already in the intent when the base screen
            // is set up.
            getIntent().putExtra(BUNDLE_URL, HttpConfig.getHomeUrl());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void enterMainPage() {
        getWebViewFragment().loadUrl(HttpConfig.getHomeUrl());
    }

    /** Asks for a fingerprint; the callback hears whether it matched. */
    public void verificationTokenLogin(final VerificationCallback callback) {
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // A finger that does not match calls onAuthenticationFailed while the sensor keeps
        // listening. The callback can therefore hear false several times before a success or an
        // error.
        fingerprintManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onResult(true);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onResult(false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onResult(false);
            }
        }, null);
    }
}
