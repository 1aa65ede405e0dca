/*
 * Shows one fragment, chosen by FragmentFactory for the activity's navigation item, in the main
 * layout.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;

public class ViewActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // On recreation the FragmentManager restores the earlier fragment, so a new one is set
        // only on first creation.
        if (savedInstanceState == null) {
            FragmentFactory.setFragment(this, mNavigationItemAsset, null);
        }
    }
}
