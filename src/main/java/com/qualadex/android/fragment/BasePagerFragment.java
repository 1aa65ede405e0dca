/*
 * Base for fragments that each show one page of a pager. onCreate reads an asset, a page index and
 * a page count from the arguments, and uses the hosting context as the navigation callback when it
 * implements PagerNavigationCallbacks. Clicks on the flip label or the previous button go through
 * nextModel or previousModel. Each asks that callback to move the pager, then records an analytics
 * event chosen by the navigation destination and sends the properties gathered through
 * addAnalyticsProperty. isCurrentIndex compares the stored index with the host activity's current
 * page.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.activity.BasePagerActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;

import java.util.HashMap;

public abstract class BasePagerFragment extends BaseFragment {
    // -----------------------------------------------------------------	
    // ----                   PUBLIC VARIABLES                      ----
    // -----------------------------------------------------------------

    protected BaseAsset mAsset;
    /**
     * Position of this page in the pager, read from "key_index"; it stays zero when the fragment
     * has no arguments.
     */
    protected int mIndex;
    /**
     * Page count read from "key_size"; it stays zero when there are no arguments.
     */
    protected int mSize;
    /**
     * Properties sent with every navigation event from nextModel and previousModel. Keys are
     * resolved string resources, so adding the same resource twice replaces the earlier value.
     */
    protected HashMap<String, String> mAnalyticsProperties = new HashMap<String, String>();

    /**
     * Stays null unless the host context implements PagerNavigationCallbacks. While it is null,
     * nextModel and previousModel do nothing at all, not even tracking.
     */
    protected PagerNavigationCallbacks mPagerNavigationCallbacks;

    // -----------------------------------------------------------------
    // ----                  PUBLIC METHODS                         ----
    // -----------------------------------------------------------------

    public void addAnalyticsProperty(final int propertyNameResId, final String value) {
        // Nothing is recorded when the fragment has no context, because the property name is a
        // string resource that needs a context to resolve.
        if (null != mContext) {
            final String propertyName = mContext.getApplicationContext().getString(propertyNameResId);
            mAnalyticsProperties.put(propertyName, value);
        }
    }

    public boolean isCurrentIndex() {
        // False when the host is not a BasePagerActivity. Otherwise it is true only when the
        // activity's current page equals mIndex, for example index 2 while page 2 is showing.
        return (mContext instanceof BasePagerActivity) && (((BasePagerActivity)mContext).getCurrentIndex() == mIndex);
    }

    public void nextModel() {
        Debug.v();
        if (null != mPagerNavigationCallbacks) {
            mPagerNavigationCallbacks.modelNext();
            // The destination picks the event: flashcards log a skipped practice question,
            // terminology a skipped term and topics a next-topic tap. Any other destination moves
            // the pager without an event.
            final String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (NavigationDestination.isFlashcard(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_skipped_practice_question), mAnalyticsProperties);
            } else if (NavigationDestination.isTerminology(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_skipped_terminology), mAnalyticsProperties);
            } else if (NavigationDestination.isTopic(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_tapped_next_topic), mAnalyticsProperties);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        Debug.v();
        final int id = view.getId();
        // The flip label advances to the next page and the previous button goes back; other views
        // are ignored.
        if (id == R.id.lbl_flip) {
            Debug.v("Click Next");
            nextModel();
        } else if (id == R.id.btn_previous) {
            Debug.v("Click Previous");
            previousModel();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Set listener
        if (mContext instanceof PagerNavigationCallbacks) {
            // From here on the host receives every model move requested by nextModel and
            // previousModel.
            mPagerNavigationCallbacks = (PagerNavigationCallbacks)mContext;
        }
        Debug.v("PagerNavigationCallbacks: %s", mPagerNavigationCallbacks);

        // Read the asset, index and size from the arguments
        final Bundle args = getArguments();
        // Without arguments the asset stays null, and the index and size keep their default of
        // zero.
        if (null != args) {
            mAsset = args.getParcelable("key_id");
            mIndex = args.getInt("key_index");
            mSize = args.getInt("key_size");
        }
        Debug.v("asset: %s, navigationDestination: %s, index: %d, size: %d",
                mAsset, mNavigationItemAsset.getNavigationDestination(), mIndex, mSize);
    }

    public void previousModel() {
        Debug.v();
        if (null != mPagerNavigationCallbacks) {
            mPagerNavigationCallbacks.modelPrevious();
            // Same structure as nextModel, but each destination logs its previous-navigation
            // event.
            final String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (NavigationDestination.isFlashcard(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_tapped_previous_practice_question), mAnalyticsProperties);
            } else if (NavigationDestination.isTerminology(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_tapped_previous_terminology), mAnalyticsProperties);
            } else if (NavigationDestination.isTopic(navigationDestination)) {
                Analytics.trackEvent(getString(R.string.event_tapped_previous_topic), mAnalyticsProperties);
            }
        }
    }
}
