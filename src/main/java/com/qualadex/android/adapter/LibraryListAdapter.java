/*
 * Lists the assets of one library tab under a header row that shows the tab's icon and name and a
 * sort button. setTabData installs a LibraryListViewModel.TabData and the tab's index. The header
 * and every asset row then read that shared object, with asset row n mapped to item n - 1 through
 * getTaggableAtPosition. Choosing a new sort in the filter dialog writes selectedSortType back
 * into that same TabData, rebinds the asset rows and logs an analytics event. Asset rows render
 * Topic, Attachment and Deck items through UiHelper and hand the tapped item, with the tab's tags
 * and asset list, to UiHelper.startTaggableAsset.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.FilterDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.viewmodel.LibraryListViewModel;

import java.util.HashMap;

public class LibraryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_ASSET = 1;

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    /**
     * Resolved once from the dimension resource and passed to every preview-image call as
     * placeholder padding.
     */
    private final int mPlaceHolderImagePadding;
    private LibraryListViewModel.TabData mTabData;
    /**
     * Visibility for the header's status icon and text, decided by setTabData from the tab index
     * and applied on each header bind.
     */
    private int mHeaderStatusVisibility;

    public LibraryListAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPlaceHolderImagePadding = context.getResources().getDimensionPixelSize(R.dimen.global_padding_medium_small);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_ASSET;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                return new HeaderHolder(mLayoutInflater.inflate(R.layout.library_list_header, parent, false));
            case ITEM_TYPE_ASSET:
                return new AssetHolder(mLayoutInflater.inflate(R.layout.item_card_list, parent, false));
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
        // Header plus one row per asset, or nothing while no tab data is set; 6 assets give 7
        // rows.
        return mTabData != null ? mTabData.assets.size() + 1 : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTabData(@NonNull LibraryListViewModel.TabData tabData, int index) {
        mTabData = tabData;
        // Tab index 0 hides the header's status icon and text with INVISIBLE, which keeps their
        // space in the layout; any other index shows them.
        mHeaderStatusVisibility = index == 0 ? View.INVISIBLE : View.VISIBLE;

        notifyDataSetChanged();
    }

    public class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final Button mBtnSort;
        private final ImageView mStatusIcon;
        private final TextView mStatusText;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);

            mBtnSort = itemView.findViewById(R.id.btn_sort);
            mStatusIcon = itemView.findViewById(R.id.status_icon);
            mStatusText = itemView.findViewById(R.id.status_text);
            mBtnSort.setOnClickListener(v -> onSortButtonClicked());
        }

        @Override
        public void bind() {
            mStatusIcon.setVisibility(mHeaderStatusVisibility);
            mStatusText.setVisibility(mHeaderStatusVisibility);

            // Strip out the " (count)" part of the tab text.
            String tabText = mTabData.tabText.split(" \\(")[0];

            mStatusIcon.setImageResource(mTabData.tabIcon);
            // split takes a regex, so the parenthesis is escaped; text such as "Saved (12)"
            // becomes "Saved", and text without " (" is shown unchanged.
            mStatusText.setText(tabText);
        }

        private void onSortButtonClicked() {
            // The dialog gets the tab's sort options and the position of the current choice in
            // them; indexOf gives -1 if that choice is not in the list.
            BaseDialogFragment fragment = FilterDialogFragment.newInstance(
                    mTabData.sortOptions, mTabData.sortOptions.indexOf(mTabData.selectedSortType)
            );
            fragment.setOnDismissListener(data -> {
                // A dismissal with no result, or with the sort already in use, changes nothing and
                // logs no event.
                if (data == null || data.equals(mTabData.selectedSortType))
                    return;

                // The choice is stored in the shared TabData, not in the adapter, so everything
                // reading that TabData sees it.
                mTabData.selectedSortType = (String) data;
                // Rebinds rows 1 to the end and skips the header: with 10 assets the count is 11,
                // so 10 rows starting at position 1 are refreshed.
                notifyItemRangeChanged(1, getItemCount() - 1);

                HashMap<String, String> properties = new HashMap<>();

                // Only the A - Z and Z - A options add a sort-type property; any other option is
                // still tracked, with an empty property map.
                switch (mTabData.selectedSortType) {

                    case "A - Z":
                        properties.put(mContext.getString(R.string.property_type_of_sort), mContext.getString(R.string.value_asc));
                        break;

                    case "Z - A":
                        properties.put(mContext.getString(R.string.property_type_of_sort), mContext.getString(R.string.value_desc));
                        break;
                }

                Analytics.trackEvent(mContext.getString(R.string.event_used_library_sort_function), properties);
            });
            // The cast requires mContext to be a FragmentActivity.
            fragment.show((FragmentActivity) mContext);
        }
    }

    public class AssetHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final ImageView mImageView;
        private final ProgressBar mProgressBar;
        private final TextView mTitle;
        private final TextView mMetaData;
        private final ImageView mIcon;
        private final TextView mIconText;
        private final View mBookmarkHolder;
        private final ImageView mBookmarkImage;

        public AssetHolder(@NonNull View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.image);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
            mTitle = itemView.findViewById(R.id.title);
            mMetaData = itemView.findViewById(R.id.meta_data);
            mIcon = itemView.findViewById(R.id.icon);
            mIconText = itemView.findViewById(R.id.icon_text);
            mBookmarkHolder = itemView.findViewById(R.id.image_bookmark_holder);
            mBookmarkImage = itemView.findViewById(R.id.image_bookmark);
        }

        @Override
        public void bind() {
            // Subtracts one for the header row, so adapter position 1 binds the tab's first item.
            Taggable taggable = mTabData.getTaggableAtPosition(getBindingAdapterPosition() - 1);
            // Each branch casts to the type its type string names and hides the views that type
            // does not use, since one holder can show different types as it is recycled.
            switch (taggable.getType()) {
                case "Topic": {
                    TopicAsset asset = (TopicAsset) taggable;
                    UiHelper.addAssetDescription(asset, mTitle, null);
                    UiHelper.displayTopicPreviewImage(mContext, mImageView, asset, mPlaceHolderImagePadding, null);
                    UiHelper.renderTopicMetaData(mContext, asset, mMetaData, mIcon, false);
                    // Bookmark state is rendered against the secondary tag's library tagging
                    // asset.
                    UiHelper.renderTopicBookmark(mContext, mBookmarkHolder, mBookmarkImage, asset, mTabData.secondaryTagAsset.getLibraryTaggingAsset());
                    mProgressBar.setVisibility(View.GONE);
                    mIconText.setVisibility(View.GONE);
                    break;
                }
                case "Attachment": {
                    AttachmentAsset asset = (AttachmentAsset) taggable;
                    UiHelper.addAssetDescription(asset, mTitle, null);
                    UiHelper.displayAttachmentPreviewImage(mContext, mImageView, asset, mPlaceHolderImagePadding, null);
                    UiHelper.renderAttachmentMetaDataListUI(mContext, asset, mProgressBar, mIconText, mIcon);
                    UiHelper.renderAttachmentBookmark(mContext, mBookmarkHolder, mBookmarkImage, asset, mTabData.secondaryTagAsset.getLibraryTaggingAsset());

                    // Attachments leave the progress bar and icon text to the attachment renderer
                    // and drop the metadata line.
                    mMetaData.setVisibility(View.GONE);
                    break;
                }
                case "Deck": {
                    DeckAsset asset = (DeckAsset) taggable;
                    UiHelper.addAssetDescription(asset, mTitle, null);
                    UiHelper.displayDeckPreviewImage(mContext, mImageView, asset, mPlaceHolderImagePadding, null);
                    UiHelper.renderDeckMetaData(mContext, asset, mMetaData, mIcon, null, false);
                    mProgressBar.setVisibility(View.GONE);
                    // Decks get no bookmark, progress bar or icon text.
                    mBookmarkHolder.setVisibility(View.GONE);
                    mIconText.setVisibility(View.GONE);
                    break;
                }
            }

            // The listener is replaced on each bind and captures this row's item together with the
            // tab's tags, full asset list and the view-all source value.
            itemView.setOnClickListener(v -> UiHelper.startTaggableAsset(mContext, taggable,
                    mTabData.primaryTagAsset, mTabData.secondaryTagAsset, mTabData.assets,
                    mContext.getString(R.string.value_view_all)));
        }
    }
}
