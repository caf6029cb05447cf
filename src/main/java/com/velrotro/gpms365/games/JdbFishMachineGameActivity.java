package com.velrotro.gpms365.games;

import com.velrotro.gpms365.WebViewActivity;

/**
 * A JDB fish machine game page: the {@link WebViewActivity} screen, full screen in the asked orientation.
 */
public class JdbFishMachineGameActivity extends WebViewActivity {
}
