/*
 * Builds a library screen as a vertical list whose first row is a header with the primary tag's
 * name and whose remaining rows are one horizontal carousel per secondary tag. All rows read the
 * single LibraryAssetsViewModel.Data set through updateData; row n (n of 1 or more) maps to
 * secondaryTagAssets index n - 1, so the count is that list's size plus one, or zero before any
 * data arrives. Each carousel row owns a nested TagAssetsAdapter that receives the primary and
 * secondary tags on bind. Its View all link logs an analytics event and then navigates to the
 * internal library list for that tag pair.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.LibraryAssetsViewModel;

import java.util.HashMap;

public class LibraryAssetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_ASSET = 1;

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private LibraryAssetsViewModel.Data mLibraryAssetsData;

    public LibraryAssetsAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position is a carousel row.
        return position == 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_ASSET;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                return new HeaderHolder(mLayoutInflater.inflate(R.layout.library_header, parent, false));
            case ITEM_TYPE_ASSET:
                return new TagAssetsHolder(mLayoutInflater.inflate(R.layout.library_carousel_holder, parent, false));
            default:
                // Unknown view type: empty placeholder holder
                return new RecyclerView.ViewHolder(new View(mContext)) {
                };
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderBinder binder = (ViewHolderBinder) holder;
        binder.bind();
    }

    @Override
    public int getItemCount() {
        // With no data yet the list is empty, so no holder reads a null mLibraryAssetsData; with 4
        // secondary tags this returns 5.
        return mLibraryAssetsData != null ? mLibraryAssetsData.secondaryTagAssets.size() + 1 : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(@NonNull LibraryAssetsViewModel.Data libraryAssetsData) {
        // Replacing the whole data set and calling notifyDataSetChanged rebinds the header and
        // every carousel.
        mLibraryAssetsData = libraryAssetsData;

        notifyDataSetChanged();
    }

    public class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final TextView mLblPrimaryTag;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);

            mLblPrimaryTag = itemView.findViewById(R.id.lbl_primary_tag);
        }

        @Override
        public void bind() {
            String primaryTagName = mLibraryAssetsData.primaryTagAsset.getName();

            mLblPrimaryTag.setText(primaryTagName);
        }
    }

    public class TagAssetsHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final TextView mSecondaryTagName;
        private final TextView mItemCount;
        private final TextView mViewAll;
        private final RecyclerView mRecyclerView;
        private final TagAssetsAdapter mTagAssetsAdapter;

        public TagAssetsHolder(@NonNull View itemView) {
            super(itemView);

            mSecondaryTagName = itemView.findViewById(R.id.secondary_tag_name);
            mItemCount = itemView.findViewById(R.id.item_count);
            mViewAll = itemView.findViewById(R.id.view_all);
            mRecyclerView = itemView.findViewById(R.id.recycler_view);

            // Created once per holder and reused across binds; bind only swaps its data, so the
            // horizontal layout manager and snap helper stay attached.
            mTagAssetsAdapter = new TagAssetsAdapter(mContext);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setContentDescription("Library Carousel");
            mRecyclerView.setAdapter(mTagAssetsAdapter);
            StartSnapHelper helper = new StartSnapHelper();
            helper.attachToRecyclerView(mRecyclerView);

            // The tags are resolved when the link is clicked, not when the listener is set, so
            // after recycling it targets the secondary tag at the holder's current position.
            mViewAll.setOnClickListener(v ->
                    onViewAllClicked(mLibraryAssetsData.primaryTagAsset, getSecondaryTagAsset()));
        }

        @Override
        public void bind() {
            TagAsset primaryTagAsset = mLibraryAssetsData.primaryTagAsset;
            TagAsset secondaryTagAsset = getSecondaryTagAsset();

            int totalAssetCount = secondaryTagAsset.getTotalAssetCount();
            // Chooses the singular string only for a count of exactly 1; 0 and larger counts use
            // the plural.
            String itemCountString = mContext.getString(totalAssetCount == 1 ? R.string.item : R.string.items);

            mSecondaryTagName.setText(secondaryTagAsset.getName());
            // Shown as the number, a space, then the chosen word.
            mItemCount.setText(totalAssetCount + " " + itemCountString);

            mTagAssetsAdapter.updateData(primaryTagAsset, secondaryTagAsset);
        }

        private TagAsset getSecondaryTagAsset() {
            // Subtracts one for the header row: adapter position 3 reads secondaryTagAssets index
            // 2.
            return mLibraryAssetsData.secondaryTagAssets.get(getBindingAdapterPosition() - 1);
        }

        private void onViewAllClicked(@NonNull TagAsset primaryTagAsset, @NonNull TagAsset secondaryTagAsset) {
            // Analytics go out first, with both tag ids as strings keyed by the parent and child
            // tag property names.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_parent_tag), String.valueOf(primaryTagAsset.getId()));
            properties.put(mContext.getString(R.string.property_child_tag), String.valueOf(secondaryTagAsset.getId()));
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_all_from_library), properties);

            // The destination list receives both tags as parcelables in the navigation item's
            // extra bundle under args_primary_tag and args_secondary_tag.
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setNavigationDestination("internal_library_list");
            Bundle extraBundle = navigationItem.getExtraBundle();
            extraBundle.putParcelable("args_primary_tag", primaryTagAsset);
            extraBundle.putParcelable("args_secondary_tag", secondaryTagAsset);

            // The cast means this adapter must be built with a BaseActivity context for View all
            // to work.
            FragmentFactory.setFragment((BaseActivity) mContext, navigationItem);
        }
    }
}
