/*
 * Pager screen that shows the exhibit assets of one flashcard and remembers, per flashcard id, the
 * last page viewed, in the default shared preferences. onCreate loads the assets into the adapter
 * and restores the saved page through getCurrentPosition. Each page selection writes its index
 * back and sends a viewed-exhibit analytics event with the asset's id and type. The close button
 * finishes the activity.
 */
package com.qualadex.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.ExhibitsPagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BaseAsset;

import java.util.HashMap;

public class ExhibitTabActivity extends BasePagerActivity implements View.OnClickListener {

    private Button mButtonClose;
    private SharedPreferences mSharedPreferences;
    /**
     * Resource id of the navigation item, read in onCreate; it makes the preference key unique to
     * each flashcard.
     */
    private int mFlashcardId;

    /**
     * Format pattern whose %s receives the int flashcard id, so id 42 gives
     * prefs_key_index_exhibit_flashcard_id_42.
     */
    public static final String PREFS_KEY_INDEX_EXHIBIT = "prefs_key_index_exhibit_flashcard_id_%s";

    @Override
    public int getContentView() {
        return R.layout.activity_exhitib_tab;
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        int viewId = v.getId();
        if (viewId == R.id.btn_close) {
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v(mAssets);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mFlashcardId = mNavigationItemAsset.getResourceId();

        mButtonClose = findViewById(R.id.btn_close);
        mButtonClose.setOnClickListener(this);

        mAdapter.setAssets(mAssets);
        int position = getCurrentPosition();
        // The pager is moved only for a nonzero page; for page 0 the hook is called directly, so
        // the first page is still saved and tracked when the screen opens.
        if (position > 0) {
            mPager.setCurrentItem(position);
        } else {
            onPageSelectedBehavior(0);
        }

        setTabIcons();
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onPageSelectedBehavior(int position) {
        Debug.v("position: %d", position);

        // Guards the get below, which would throw on an empty list; with no assets, nothing is
        // saved or tracked.
        if (mAssets.size() > 0) {

            // commit writes synchronously, which is why the ApplySharedPref lint warning is
            // suppressed.
            mSharedPreferences.edit().putInt(getFormattedPrefKey(), position).commit();

            HashMap<String, String> properties = new HashMap<>();
            BaseAsset asset = (BaseAsset) mAssets.get(position);
            properties.put(getString(R.string.property_asset_id), String.valueOf(asset.getId()));
            properties.put(getString(R.string.property_asset_type), String.valueOf(asset.getType()));
            Analytics.trackEvent(getString(R.string.event_viewed_exhibit), properties);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    private int getCurrentPosition() {
        Debug.v();
        int position = mSharedPreferences.getInt(getFormattedPrefKey(), 0);
        int assetsSize = mAssets.size();

        // reset position if there are no more assets for some reason
        if (assetsSize == 0 || assetsSize <= position) {
            // For example, 3 assets with a stored 3 gives 0, since the valid pages are 0 to 2.
            position = 0;
        }

        Debug.v("position: %d", position);
        return position;
    }

    private String getFormattedPrefKey() {
        Debug.v("flashcardId: %d", mFlashcardId);
        return String.format(PREFS_KEY_INDEX_EXHIBIT, mFlashcardId);
    }


    @Override
    public BasePagerAdapter setupAdapter() {
        // The adapter receives mContext cast to FragmentActivity, so that context must be one.
        return new ExhibitsPagerAdapter((FragmentActivity) mContext, mNavigationItemAsset);
    }
}
