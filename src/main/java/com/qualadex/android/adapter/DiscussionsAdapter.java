/*
 * Shows a list of DiscussionAsset rows: updateData swaps in the whole list and redraws it,
 * onCreateViewHolder makes a DiscussionsListItemHolder for every row, and onBindViewHolder hands
 * the context and the row's asset to BaseViewHolder.bindAsset.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.viewholder.BaseViewHolder;
import com.qualadex.android.viewholder.DiscussionsListItemHolder;

import java.util.ArrayList;

/**
 * The user's discussion comments, one row each.
 */
public class DiscussionsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final Context mContext;
    private ArrayList<DiscussionAsset> mDiscussionAssets = new ArrayList<>();

    public DiscussionsAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void updateData(@NonNull ArrayList<DiscussionAsset> discussionAssets) {
        // The given list is stored as-is, so later changes to it reach the screen only after
        // another notify, and the item count follows the list's current size.
        mDiscussionAssets = discussionAssets;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same holder type, so viewType is ignored.
        return new DiscussionsListItemHolder(mContext, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindAsset(mContext, mDiscussionAssets.get(position));
    }

    @Override
    public int getItemCount() {
        return mDiscussionAssets.size();
    }
}
