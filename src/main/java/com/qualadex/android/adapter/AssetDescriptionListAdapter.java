/*
 * Lists asset descriptions through the base list adapter, exposing each description as a
 * BaseAsset. Descriptions of type "Attachment" are also collected as attachments. There is no card
 * or source asset, and the row count is one more than the number of descriptions.
 */
package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;

import java.util.ArrayList;

/**
 * Displays lists of asset descriptions in a RecyclerView.
 */

public class AssetDescriptionListAdapter extends BaseAssetListAdapter {

    // List Data
    private ArrayList<AssetDescription> mAssetDescriptions;

    public AssetDescriptionListAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    public ArrayList<AttachmentAsset> createAllAttachmentsList() {
        ArrayList<AttachmentAsset> attachments = new ArrayList<>();
        // Expects setAssetDescriptions to have supplied a list. The type check decides the cast,
        // so only "Attachment" entries are treated as AttachmentAsset.
        for (AssetDescription description : mAssetDescriptions) {
            if ("Attachment".equals(description.getType())) {
                AttachmentAsset attachmentAsset = (AttachmentAsset) description;
                attachments.add(attachmentAsset);
            }
        }
        return attachments;
    }

    @Override
    public CardAsset getCardAsset(int position) {
        return null;
    }

    @Override
    public BaseAsset getListAsset(int position) {
        // Casts each description to BaseAsset, so description objects must also be BaseAsset
        // instances.
        return (BaseAsset) mAssetDescriptions.get(position);
    }

    @Override
    public String getListAssetType(int position) {
        BaseAsset baseAsset = getListAsset(position);
        return baseAsset != null ? baseAsset.getType() : null;
    }

    @Override
    public int getHeaderTextResId() {
        return R.string.deck_type_item_list;
    }

    @Override
    public BaseAsset getSourceAsset() {
        return null;
    }

    @Override
    public int getItemCount() {
        // Zero until a list is set; a list of five descriptions reports six items.
        return mAssetDescriptions != null ? mAssetDescriptions.size() + 1 : 0;
    }

    public void setAssetDescriptions(ArrayList<AssetDescription> assetDescriptions) {
        mAssetDescriptions = assetDescriptions;
        notifyDataSetChanged();
    }
}
