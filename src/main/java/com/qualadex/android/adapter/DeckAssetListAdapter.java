/*
 * Supplies a deck's cards to the shared asset list adapter, with each list position mapped to one
 * card. getItemCount adds one extra row for the header. Until setDeckAsset supplies a deck the
 * list is empty, and the other lookups dereference the deck, so they need one to have been set.
 */
package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.DeckAsset;

import java.util.ArrayList;

public class DeckAssetListAdapter extends BaseAssetListAdapter {

    private DeckAsset mDeckAsset;

    /**************************************
     * Initialization
     **************************************/

    public DeckAssetListAdapter(@NonNull final Context context) {
        super(context);
    }

    /**************************************
     * RecyclerView.Adapter<ViewHolder>
     **************************************/

    @Override
    public int getItemCount() {
        // A null deck gives 0 rows, otherwise one per card plus the header, e.g. 5 cards give 6.
        return (mDeckAsset != null ? mDeckAsset.getCards().size() + 1 : 0); // Cards + header
    }

    /**************************************
     * BaseAssetListAdapter
     **************************************/

    @Override
    public ArrayList<AttachmentAsset> createAllAttachmentsList() {
        // Keeps only cards whose asset type is "Attachment", in deck order, and casts each one's
        // asset; all other cards are skipped.
        final ArrayList<AttachmentAsset> attachmentAssets = new ArrayList<>();
        for (CardAsset cardAsset : mDeckAsset.getCards()) {
            if ("Attachment".equals(cardAsset.getAssetType())) {
                final AttachmentAsset attachmentAsset = (AttachmentAsset) cardAsset.getAsset();
                attachmentAssets.add(attachmentAsset);
            }
        }
        return attachmentAssets;
    }

    @Override
    public CardAsset getCardAsset(int position) {
        // The position indexes the card list directly, so an index outside it makes get throw
        // rather than return null.
        return mDeckAsset.getCards().get(position);
    }

    @Override
    public int getHeaderTextResId() {
        // Standard, Duration and any unlisted type share the item list title; the type must be
        // non-null, since a switch on a null String throws.
        switch (mDeckAsset.getDeckType()) {
            case "Standard":
                return R.string.deck_type_item_list;
            case "Articles":
                return R.string.deck_type_article_list;
            case "Duration":
                return R.string.deck_type_item_list;
            case "Episodes":
                return R.string.deck_type_episode_list;
            default:
                return R.string.deck_type_item_list;
        }
    }

    @Override
    public BaseAsset getListAsset(int position) {
        final CardAsset cardAsset = getCardAsset(position);
        // The null check covers a null card entry, not a position outside the list.
        return (cardAsset != null ? cardAsset.getAsset() : null);
    }

    @Override
    public String getListAssetType(int position) {
        final CardAsset cardAsset = getCardAsset(position);
        return (cardAsset != null ? cardAsset.getAssetType() : null);
    }

    @Override
    public BaseAsset getSourceAsset() {
        return mDeckAsset;
    }

    /**************************************
     * Methods
     **************************************/

    public void setDeckAsset(final DeckAsset deckAsset) {
        // A new deck redraws the whole list.
        mDeckAsset = deckAsset;
        notifyDataSetChanged();
    }
}
