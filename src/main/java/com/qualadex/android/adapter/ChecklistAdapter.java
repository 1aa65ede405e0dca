/*
 * Lists the items of one checklist asset, marking which ones its checklist state records as
 * completed. `setChecklistAsset` replaces the asset and refreshes the list. Each holder then reads
 * its item by adapter position. Completed items are dimmed and inert, while open items start the
 * item through `ChecklistHelper` when tapped.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;

public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ChecklistItemViewHolder> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Null until `setChecklistAsset` is called. While null the list shows no rows.
     */
    private ChecklistAsset mChecklistAsset;

    public ChecklistAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        return (mChecklistAsset != null) ? mChecklistAsset.getChecklistItems().size() : 0;
    }

    public void setChecklistAsset(ChecklistAsset checklistAsset) {
        mChecklistAsset = checklistAsset;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ChecklistItemViewHolder holder, int position) {
        holder.bind();
    }

    @NonNull
    @Override
    public ChecklistItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChecklistItemViewHolder(mLayoutInflater.inflate(R.layout.checklist_item, parent, false));
    }

    public class ChecklistItemViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        ImageView status;
        TextView name;
        ImageView arrow;

        public ChecklistItemViewHolder(View itemView) {
            super(itemView);
            status = itemView.findViewById(R.id.status);
            name = itemView.findViewById(R.id.name);
            arrow = itemView.findViewById(R.id.arrow);
        }

        @Override
        public void bind() {
            // A null state means no item is treated as completed.
            ChecklistState checklistState = mChecklistAsset.getChecklistState();
            // The item is looked up by the holder's current binding position rather than the
            // `position` argument.
            final ChecklistItemAsset checklistItemAsset = mChecklistAsset.getChecklistItems().get(getBindingAdapterPosition());

            // Set the text value.
            name.setText(checklistItemAsset.getDisplayName());

            // Set the item state; completed items are dimmed and not clickable.
            if (checklistState != null && checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
                // Holders are recycled, so both branches set every property, including clearing or
                // setting the click listener. Otherwise a reused row could keep a stale listener
                // or dim level. The arrow is made `INVISIBLE` rather than `GONE`, so it keeps its
                // space.
                status.setSelected(true);
                name.setAlpha(0.5f);
                arrow.setVisibility(View.INVISIBLE);
                itemView.setOnClickListener(null);
            } else {
                status.setSelected(false);
                name.setAlpha(1f);
                arrow.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(view -> ChecklistHelper.startCheckItemItem(mContext, checklistItemAsset));
            }
        }
    }
}
