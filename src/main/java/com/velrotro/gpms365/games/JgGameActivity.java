package com.velrotro.gpms365.games;

import com.velrotro.gpms365.WebViewActivity;

/**
 * A JG game page: the {@link WebViewActivity} screen, full screen in the asked orientation.
 */
public class JgGameActivity extends WebViewActivity {
}
