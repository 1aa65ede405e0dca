/*
 * Shows a RecyclerView list of attachment rows mixed with section header rows, driven by a list of
 * AttachmentsListViewModel.AttachmentHolder entries that updateData replaces as a whole. An entry
 * with a non-null attachmentAsset becomes an item row; any other entry becomes a header row whose
 * text is always the subscription string. getItemViewType picks the row type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it through UiHelper and sets the click
 * action. Tapping an owned attachment opens the media viewer with every owned attachment in the
 * list, while tapping an unowned one opens the upgrade screen.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.AttachmentsListViewModel;

import java.util.ArrayList;

public class AttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; an entry with an attachment is TYPE_ITEM, otherwise TYPE_SECTION.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final NavigationItemAsset mNavigationItemAsset;

    /**
     * Starts empty, so getItemCount is 0 until the first updateData; afterwards it is the caller's
     * list itself, not a copy.
     */
    private ArrayList<AttachmentsListViewModel.AttachmentHolder> mAttachmentHolders = new ArrayList<>();

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.section);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView mediaTitle;
        ImageView mediaThumbnail;
        ProgressBar progressBar;
        ImageView mediaPlay;
        TextView mediaLength;
        ImageView arrow;
        View bookmarkHolder;
        ImageView bookmarkImage;

        public ItemViewHolder(View view) {
            super(view);

            mediaTitle = itemView.findViewById(R.id.media_title);
            mediaThumbnail = itemView.findViewById(R.id.media_thumbnail);
            progressBar = itemView.findViewById(R.id.progress_bar);
            mediaPlay = itemView.findViewById(R.id.media_play);
            // Play, length and arrow views start hidden; binding an unowned attachment shows the
            // play view again as a lock icon.
            mediaPlay.setVisibility(View.GONE);
            mediaLength = itemView.findViewById(R.id.media_length);
            mediaLength.setVisibility(View.GONE);
            arrow = itemView.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);
            bookmarkHolder = itemView.findViewById(R.id.image_bookmark_holder);
            bookmarkImage = itemView.findViewById(R.id.image_bookmark);
        }
    }

    public AttachmentsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mAttachmentHolders.size();
    }

    public int getItemViewType(int position) {
        // A null attachmentAsset marks a section entry; for example, entries [header, A, B] give
        // types [1, 0, 0].
        return mAttachmentHolders.get(position).attachmentAsset != null ? TYPE_ITEM : TYPE_SECTION;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentsListViewModel.AttachmentHolder attachmentHolder = mAttachmentHolders.get(position);

        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                ItemViewHolder itemHolder = (ItemViewHolder)holder;
                // Padding is read from resources on every item bind and passed to the preview
                // image renderer.
                int globalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding);

                UiHelper.addAssetDescription(attachmentHolder.attachmentAsset, itemHolder.mediaTitle, null);
                UiHelper.displayAttachmentPreviewImage(mContext, itemHolder.mediaThumbnail, attachmentHolder.attachmentAsset, globalPadding, null);
                UiHelper.renderAttachmentMetaDataListUI(mContext, attachmentHolder.attachmentAsset, itemHolder.progressBar, itemHolder.mediaLength, itemHolder.mediaPlay);
                UiHelper.renderAttachmentBookmark(mContext, itemHolder.bookmarkHolder, itemHolder.bookmarkImage, attachmentHolder.attachmentAsset, mNavigationItemAsset);

                // The lambda captures this bind's attachmentHolder, so a click acts on the entry
                // bound last; when the attachment has no URL the click does nothing.
                itemHolder.itemView.setOnClickListener(view -> {
                    Debug.v();
                    if (attachmentHolder.attachmentAsset.getUrl() != null) {
                        if (attachmentHolder.owned) {
                            // Built at click time from the current list, in list order, keeping
                            // only owned entries; for example, [header, A owned, B unowned, C
                            // owned] gives [A, C], so locked attachments are not reachable from
                            // the viewer.
                            ArrayList<AttachmentAsset> allAttachments = new ArrayList<>();
                            for (AttachmentsListViewModel.AttachmentHolder listedHolder : mAttachmentHolders) {
                                if (listedHolder.owned) {
                                    allAttachments.add(listedHolder.attachmentAsset);
                                }
                            }
                            MediaHelper.startMediaAttachments(mContext, attachmentHolder.attachmentAsset, allAttachments);
                        } else {
                            // For a locked attachment, the upgrade screen gets the entry's
                            // purchase order, a source label string and the attachment id
                            // converted to a string.
                            FragmentFactory.showUpgradeScreen(
                                mContext,
                                attachmentHolder.purchaseOrderAsset,
                                mContext.getString(R.string.property_upgrade_screen_source_locked_attachment),
                                String.valueOf(attachmentHolder.attachmentAsset.getId()),
                                null
                            );
                        }
                    }
                });

                // Reuses the play icon slot to show a lock for unowned attachments, with a content
                // description for accessibility.
                if (!attachmentHolder.owned) {
                    itemHolder.mediaPlay.setVisibility(View.VISIBLE);
                    itemHolder.mediaPlay.setImageResource(R.drawable.icon_lock_library);
                    itemHolder.mediaPlay.setContentDescription("icon_lock");
                }
                break;
            case TYPE_SECTION:
                HeaderViewHolder sectionHolder = (HeaderViewHolder)holder;
                sectionHolder.textView.setText(R.string.subscription);
                break;
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(mLayoutInflater.inflate(R.layout.media_library_cell, parent, false));
            case TYPE_SECTION:
                return new HeaderViewHolder(mLayoutInflater.inflate(R.layout.category_row_section, parent, false));
            default:
                // Fallback holder with an empty plain View so a holder is always returned;
                // getItemViewType here only yields 0 or 1, so that method never leads to this
                // branch.
                return new RecyclerView.ViewHolder(new View(mContext)) {
                };
        }
    }

    /**
     * Keeps the given list by reference and rebinds every row through notifyDataSetChanged; later
     * outside changes to that list reach the adapter without any notification.
     */
    public void updateData(@NonNull ArrayList<AttachmentsListViewModel.AttachmentHolder> attachmentHolders) {
        Debug.v("size: %d", attachmentHolders.size());
        mAttachmentHolders = attachmentHolders;
        notifyDataSetChanged();
    }
}
