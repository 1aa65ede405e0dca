/*
 * Lists saved searches in a RecyclerView, showing each name as rendered HTML and, on tap, building
 * a NavigationItemAsset that FragmentFactory.setFragment opens. setRecentSearches swaps the whole
 * list and redraws every row; getItemCount and bind both read that same list field. An owned
 * search opens its stored destination with extras that depend on the destination; a search that is
 * not owned opens "upgrade" instead.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

public class RecentSearchesAdapter extends RecyclerView.Adapter<RecentSearchesAdapter.RecentSearchHolder> {
    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so the list shows no rows until setRecentSearches is called; after that the
     * caller's list object itself is held.
     */
    private ArrayList<SavedSearch> mRecentSearches = new ArrayList<>();
    private final Context mContext;

    public RecentSearchesAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecentSearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecentSearchHolder(mLayoutInflater.inflate(R.layout.recent_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecentSearchHolder holder, int position) {
        // The position is not passed on; the holder finds its row itself through
        // getBindingAdapterPosition.
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mRecentSearches.size();
    }

    /**
     * Because the reference is kept, later changes the caller makes to this list are read on the
     * next bind.
     */
    public void setRecentSearches(@NonNull ArrayList<SavedSearch> recentSearches) {
        mRecentSearches = recentSearches;
        notifyDataSetChanged();
    }

    public class RecentSearchHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final TextView recentSearchItem;

        public RecentSearchHolder(@NonNull View itemView) {
            super(itemView);
            recentSearchItem = itemView.findViewById(R.id.recent_search_item);
        }

        @Override
        public void bind() {
            // The search is read once here and captured by the click listener, so a tap opens the
            // search this row was bound to.
            SavedSearch savedSearch = mRecentSearches.get(getBindingAdapterPosition());
            // FROM_HTML_MODE_LEGACY turns markup in the name into styled text and decodes
            // entities.
            recentSearchItem.setText(Html.fromHtml(savedSearch.name, Html.FROM_HTML_MODE_LEGACY));
            itemView.setOnClickListener(v -> {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                if (savedSearch.owned) {
                    navigationItemAsset.setNavigationDestination(savedSearch.assetDestination);
                    navigationItemAsset.setResourceId(savedSearch.id);
                    // Pass the info needed for searches and detail pages based on the type.
                    switch (savedSearch.assetDestination) {
                        // Category-level destinations only need the category id, under the search
                        // key.
                        case "topic_categories":
                        case "topics":
                            navigationItemAsset.getExtraBundle().putInt("extra_search_category_id", savedSearch.categoryId);
                            break;
                        case "topic":
                            // A single topic gets a parcelable TopicAsset carrying id, category id
                            // and extraString as the sub-topic path.
                            TopicAsset topicAsset = new TopicAsset();
                            topicAsset.setId(savedSearch.id);
                            topicAsset.setCategoryId(savedSearch.categoryId);
                            topicAsset.setSubTopicPath(savedSearch.extraString);
                            navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
                            break;
                        // Destinations not listed here get no extras.
                        case "flashcard":
                        case "term":
                            navigationItemAsset.getExtraBundle().putInt("extra_flashcard_category_id", savedSearch.categoryId);
                            break;
                    }
                } else {
                    navigationItemAsset.setNavigationDestination("upgrade");
                }

                // Requires the adapter's context to be an Activity; any other context makes this
                // cast throw.
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
            });
        }
    }
}
