package com.velrotro.gpms365.games;

import com.velrotro.gpms365.WebViewActivity;

/**
 * A slot game page without a close button: the {@link WebViewActivity} screen, full screen in the asked orientation.
 */
public class SlotGameActivity extends WebViewActivity {
}
