package com.velrotro.gpms365.games;

import com.velrotro.gpms365.WebViewWithCloseBtActivity;

/**
 * A slot game page with a close button: the {@link WebViewWithCloseBtActivity} screen, full screen
 * in the asked orientation.
 */
public class SlotGameWithCloseBtActivity extends WebViewWithCloseBtActivity {
}
