/*
 * Lists search results in a RecyclerView whose adapter is built once from the navigation item and
 * refreshed on every resume. Each resume also sends a search tab analytics event with the item's
 * name. Then, by navigation destination, it marks topic category or topic views on the to-do list
 * and sends a screen event. The adapter lives as long as the fragment, while the RecyclerView is
 * rebuilt with each view and detached from the adapter in onDestroyView.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.SearchResultsFragmentAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.HashMap;

public class SearchResultsFragment extends BaseFragment {
    /**
     * Created in onCreate and reused across view recreations.
     */
    private SearchResultsFragmentAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Public Static Methods
     */
    public static SearchResultsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        SearchResultsFragment fragment = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SearchResultsFragmentAdapter(mContext, mNavigationItemAsset);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.plain_recycler_view, container, false);
        mRecyclerView = mView.findViewById(R.id.recycler_view);
        // Vertical and not reversed, so results run top to bottom.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // Overriding isIgnoreViewId singles out the suggest_topic_holder view; every other id
        // returns false.
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext) {
            @Override
            public boolean isIgnoreViewId(int viewId) {
                return viewId == R.id.suggest_topic_holder;
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent_one_10_transparent));

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Track analytics.
        HashMap<String, String> additionalProperties = new HashMap<>();
        // Sent on every resume, so each return to the tab counts again.
        additionalProperties.put(getString(R.string.property_title), mNavigationItemAsset.getName());
        Analytics.trackEvent(getString(R.string.event_selected_search_tab), additionalProperties);

        String destination = mNavigationItemAsset.getNavigationDestination();
        // Bookmarks only send a screen event; any other destination sends none and skips the to-do
        // update, but the adapter is still refreshed.
        switch (destination) {
            case "topic_categories": {
                // The to-do list helper receives the view_asset_type type, the destination and the
                // resource id of the item viewed.
                TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset_type", "topic_categories", mNavigationItemAsset.getResourceId());
                Analytics.trackEvent(getString(R.string.event_viewed_topic_category_screen));
                break;
            }
            case "topics": {
                TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset_type", "topics", mNavigationItemAsset.getResourceId());
                Analytics.trackEvent(getString(R.string.event_viewed_topics_screen));
                break;
            }
            case "bookmarks": {
                Analytics.trackEvent(getString(R.string.event_viewed_bookmarks_screen));
                break;
            }
        }

        // Refresh the search results.
        mAdapter.notifyDataSetChanged();
    }
}
