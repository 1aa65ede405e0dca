/*
 * Pages through a navigation item's assets, building a fragment for each page from the asset type
 * and the item's destination. Paging to the right can be capped at an index. getItemCount then
 * shows pages only up to that index, while hasNext still looks at the full asset count.
 * setPagingRightLimitIndex updates the cap and notifies the inserted or removed pages so the pager
 * adjusts.
 */
package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.TerminologyContainerFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

/**
 * Extends the {@link BasePagerAdapter} to page through assets.
 */

public class AssetPagerAdapter extends BasePagerAdapter {

    public static final String KEY_NAV_NEXT = "key_nav_next";
    public static final String KEY_NAV_PREVIOUS = "key_nav_previous";
    public static final String KEY_INDEX = "key_index";
    public static final String KEY_SIZE = "key_size";

    /**
     * Once set to true, nothing here clears it, so the cap stays in effect for the adapter's life.
     */
    private boolean mPagingRightLimited;
    private int mPagingRightLimitIndex;

    public AssetPagerAdapter(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        super(activity, navigationItemAsset);
        Debug.v();
    }

    /**
     * Returns a {@link Fragment} appropriate for the asset at the requested position.
     *
     * @param position Requested adapter position.
     * @return {@link Fragment}.
     */
    @Override
    @NonNull
    public Fragment createFragment(int position) {
        Debug.v(position);

        // Assets that are neither flashcards nor topics get this empty Fragment.
        Fragment fragment = new Fragment();

        Asset asset = (Asset) getAssets().get(position);
        if (asset instanceof FlashcardAsset) {
            // Flashcards open as terminology pages for terminology destinations and as question
            // pages otherwise; question pages are given the full asset count.
            if (NavigationDestination.isTerminology(mNavigationItemAsset.getNavigationDestination())) {
                // Terminology
                fragment = TerminologyContainerFragment.newInstance(position, mNavigationItemAsset, (FlashcardAsset) asset, hasPrevious(position), hasNext(position));
            } else {
                // Questions
                fragment = QuestionContainerFragment.newInstance(mNavigationItemAsset, (FlashcardAsset) asset, position, getAssets().size());
            }
        } else if (asset instanceof TopicAsset) {
            fragment = TopicFragment.newInstance(mNavigationItemAsset, (TopicAsset) asset, hasPrevious(position), hasNext(position), position);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // Example: ten assets with a limit index of 3 show four pages.
        if (mPagingRightLimited) {
            // Limit showing items to the current max
            count = Math.min(mPagingRightLimitIndex + 1, count);
        }
        return count;
    }

    @Override
    public boolean hasNext(int position) {
        Debug.v();
        // Counts against all assets, not the capped count, so a page at the cap still reports a
        // next item.
        return position + 1 < super.getItemCount();
    }

    public Integer getPagingRightLimitIndex() {
        // Null means no cap is set.
        return mPagingRightLimited ? mPagingRightLimitIndex : null;
    }

    public void setPagingRightLimitIndex(int pagingRightLimitIndex) {
        Debug.v(pagingRightLimitIndex);
        // Uses the shown count, so the change animation matches the rows currently displayed.
        final int oldCount = getItemCount();
        mPagingRightLimited = true;
        mPagingRightLimitIndex = pagingRightLimitIndex;

        // With no pages shown yet there is nothing to animate, so no notification is sent.
        if (oldCount > 0) {
            // Animate counts if adapter already has items
            final int countDifference = getItemCount() - oldCount;
            final int countDifferenceAbs = Math.abs(countDifference);
            if (countDifference > 0) {
                notifyItemRangeInserted(oldCount, countDifferenceAbs);
            } else if (countDifference < 0) {
                // Example: with ten assets, lowering the limit from 6 to 2 changes the count from
                // 7 to 3 and removes four pages starting at index 3. Raising it from 3 to 6
                // inserts three pages at index 4.
                notifyItemRangeRemoved(oldCount - countDifferenceAbs, countDifferenceAbs);
            }
        }
    }

}
