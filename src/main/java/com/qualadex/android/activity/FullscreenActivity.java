/*
 * Fullscreen variant of ViewActivity that only swaps in its own layout.
 */
package com.qualadex.android.activity;

import com.qualadex.android.R;

public class FullscreenActivity extends ViewActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_fullscreen;
    }
}
