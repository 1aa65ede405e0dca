/*
 * Hosts a ViewPager2 whose pages come from a subclass-built adapter, links it to a TabLayout, and
 * styles each tab through a custom view that shows a title and a tinted icon. onCreate restores
 * the last page index, configures the pager, and asks the subclass for the adapter. Only after
 * that does it attach the tabs. A page-change callback keeps mCurrentIndex in step with the pager,
 * and a tab-selection listener restyles tabs as they gain or lose selection. setTabIcons reads
 * mCurrentIndex to select the matching tab and restyle every tab in one pass.
 */
package com.qualadex.android.activity;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class BasePagerActivity extends BaseActivity {

    // savedInstanceState keys
    private static final String KEY_CURRENT_INDEX = "key_current_index";

    // Constants
    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    /**
     * Tab opacity values: full opacity marks the selected tab, and 0.4 dims the others.
     */
    public static final float TAB_SELECTED_ALPHA = 1;
    public static final float TAB_UNSELECTED_ALPHA = 0.4f;

    protected BasePagerAdapter      mAdapter;
    protected ViewPager2            mPager;
    protected TabLayout             mTabLayout;
    /**
     * Index of the page last reported by the pager; it stays 0 until a page is selected or a saved
     * value is restored.
     */
    protected int                   mCurrentIndex;

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Color resource used for the tab title and icon.
     */
    public int getTabColorResourceId() {
        return R.color.text_primary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Retrieve saved state
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. setTabIcons later uses the restored
            // value to decide which tab to select.
            mCurrentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX);
        }

        // Create/configure adapter and pager
        mPager = findViewById(R.id.view_pager);
        // Subclasses can override getOffscreenPageLimit; the default keeps one page alive on each
        // side of the visible one.
        mPager.setOffscreenPageLimit(getOffscreenPageLimit());
        // Records each newly selected page before passing it to the subclass hook, so the hook can
        // already read getCurrentIndex().
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Debug.v(position);
                mCurrentIndex = position;
                onPageSelectedBehavior(position);
            }
        });
        // updateTabView dereferences mAdapter without a null check, so setupAdapter must return an
        // adapter.
        mAdapter = setupAdapter();
        mPager.setAdapter(mAdapter);

        // Setup tabs
        mTabLayout = findViewById(R.id.tab_layout);
        // Must run after setAdapter, because TabLayoutMediator.attach throws if the ViewPager2 has
        // no adapter yet.
        setupTabLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Debug.v();
        // Save current page to return to on rotation
        final int currentIndex = mCurrentIndex;
        // Read back in onCreate so the same page index survives rotation.
        outState.putInt(KEY_CURRENT_INDEX, currentIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Customize tab fonts
     */
    public void setTabIcons() {
        Debug.v();

        int tabCount = mTabLayout.getTabCount();
        Debug.v("tabs: %d", tabCount);
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }

            // For example, with mCurrentIndex 2 only tab 2 is selected and drawn bold at full
            // opacity, and every other tab is dimmed.
            boolean active = mCurrentIndex == i;
            if (active) {
                // Selecting can also trigger the listener from setupTabLayout. updateTabView only
                // sets view properties, so styling the same tab twice gives the same result.
                tab.select();
            }
            updateTabView(tab, active);
        }
    }

    /**
     * Setup tabs mediator
     */
    public void setupTabLayout() {
        Debug.v();

        // Connect ViewPager2 with TabLayout
        if (mTabLayout != null) {
            // The configuration callback is empty, so the tabs get no text or icon from the
            // mediator; their visuals come only from the custom view set in updateTabView.
            new TabLayoutMediator(mTabLayout, mPager, (tab, position) -> {
            }).attach();

            // Restyles both ends of a selection change: the newly selected tab becomes active and
            // the previous one becomes inactive.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Debug.v();
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Debug.v();
                    updateTabView(tab, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Debug.v();
                    updateTabView(tab, false);
                }
            });
        }
    }

    /**
     * Update tab colors and font weights to indicate activation.
     */
    public void updateTabView(@Nullable TabLayout.Tab tab, boolean active) {
        Debug.v();
        if (tab == null) {
            return;
        }

        int position = tab.getPosition();
        // Skips tabs that have no matching adapter item, because the adapter could not supply a
        // title or drawable for them.
        if (position >= mAdapter.getItemCount()) {
            return;
        }

        Debug.v("position: %d, active: %b", position, active);

        // The custom view is created once per tab and then reused on every later restyle.
        if (tab.getCustomView() == null) {
            // Set custom view
            tab.setCustomView(mAdapter.getTabCustomView());
        }

        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }

        // Later checks can override these defaults.
        int colorResourceId = getTabColorResourceId();
        float alpha;
        if (active) {
            alpha = TAB_SELECTED_ALPHA;
        } else {
            alpha = TAB_UNSELECTED_ALPHA;
        }
        NavigationItemAsset navigationItemAsset = (NavigationItemAsset) tab.getTag();
        if (navigationItemAsset != null) {
            String navigationDestination = navigationItemAsset.getNavigationDestination();
            // Upgrade destinations always use the accent color. Only the icon's opacity is forced
            // to full; the title's opacity below still follows the active flag.
            switch (navigationDestination) {
                case "upgrade":
                case "upgrade_subscription":
                    // Force the accent color
                    colorResourceId = R.color.accent_four;
                    alpha = TAB_SELECTED_ALPHA;
                    break;
            }
        }
        final int color = ContextCompat.getColor(mContext, colorResourceId);

        String title = mAdapter.getTabTitle(position, active);
        TextView textView = customView.findViewById(R.id.title);
        ImageView imageView = customView.findViewById(R.id.icon);
        if (textView != null) {
            if (active) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                // The title's content description holds "1" for the selected state and "0" for the
                // unselected state.
                textView.setContentDescription("1");
                textView.setAlpha(TAB_SELECTED_ALPHA);
            } else {
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                textView.setContentDescription("0");
                textView.setAlpha(TAB_UNSELECTED_ALPHA);
            }
            textView.setText(title);
            textView.setTextColor(color);
            textView.setVisibility(View.VISIBLE);
        }
        if (imageView != null) {
            Drawable drawable = mAdapter.getTabDrawable(position, active);
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource.
                drawable.mutate();
                // SRC_ATOP paints the color only over the drawable's opaque pixels, which keeps
                // the icon's shape.
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                imageView.setBackground(drawable);
                imageView.setAlpha(alpha);
            }
        }

        // Set tab view label
        String contentDescription = "tab(" + title + ")";
        customView.setContentDescription(contentDescription);
    }

    /**
     * Create and configure the adapter.
     */
    public abstract BasePagerAdapter setupAdapter();

    /**
     * Override this to keep more pages alive off screen.
     */
    public int getOffscreenPageLimit() {
        return DEFAULT_OFFSCREEN_PAGES;
    }

    /**
     * Called after mCurrentIndex has been updated to the new position.
     */
    public void onPageSelectedBehavior(int position) {
        // Override to implement specific behavior on page selected.
    }
}
