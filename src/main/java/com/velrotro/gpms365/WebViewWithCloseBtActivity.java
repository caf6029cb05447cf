/*
 * Adds a close button over the inherited web view screen, pinned to its top end corner and sized
 * to its label.
 */
package com.velrotro.gpms365;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The {@link WebViewActivity} screen with a close button, which closes it as closeFullView(null).
 */
public class WebViewWithCloseBtActivity extends WebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button closeButton = new Button(this);
        closeButton.setText(R.string.wc_string_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the screen's own closeFullView with null, so the button acts
                // exactly as that method does on null.
                closeFullView(null);
            }
        });
        // addContentView lays the button over the views the base onCreate set instead of replacing
        // them.
        addContentView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
