package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.ui.ProgressRing;

import java.util.ArrayList;

/**
 * Adapter that displays Todo list items
 */
public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.TodoListItemViewHolder> {

    /**
     * Used for resources and Glide, and cast to Activity when an open item is clicked.
     */
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty so getItemCount returns 0 until data arrives.
     */
    private ArrayList<TodoListItemState> mTodoListItemStates = new ArrayList<>();

    public TodoListAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Compute the size of the data
     *
     */
    @Override
    public int getItemCount() {
        return mTodoListItemStates.size();
    }

    /**
     * Set all todo items
     */
    public void setTodoListItemStates(@NonNull ArrayList<TodoListItemState> todoListItemStates) {
        // Keeps the caller's list object itself, so the caller's later edits only show on screen
        // after a new notify.
        mTodoListItemStates = todoListItemStates;
        // Every position may change, so all rows are redrawn.
        notifyDataSetChanged();
    }


    /**
     * Bind the data onto the TodoListItemViewHolder
     */
    @Override
    public void onBindViewHolder(final @NonNull TodoListItemViewHolder viewHolder, int position) {
        TodoListItemViewHolder todoListItemViewHolder = viewHolder;
        todoListItemViewHolder.bind();
    }

    /**
     * Create the viewHolder
     */
    @Override
    public @NonNull TodoListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is not attached here because the RecyclerView adds it to the parent itself.
        return new TodoListItemViewHolder(mLayoutInflater.inflate(R.layout.todo_list_item, parent, false));
    }

    /**
     * TodoListItemViewHolder
     */
    public class TodoListItemViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        // Views.
        private final ProgressRing progressRing;
        private final View iconCompleted;
        private final View itemCard;
        private final TextView itemName;
        private final TextView time;
        private final ImageView image;

        public TodoListItemViewHolder(View view) {
            super(view);
            progressRing = view.findViewById(R.id.progress);
            iconCompleted = view.findViewById(R.id.icon_completed);
            itemCard = view.findViewById(R.id.item_card);
            itemName = view.findViewById(R.id.item_name);
            time = view.findViewById(R.id.time);
            image = view.findViewById(R.id.image);
        }

        @Override
        public void bind() {
            // The binding position is used so the state matches where the holder currently sits in
            // mTodoListItemStates.
            TodoListItemState todoListItemState = mTodoListItemStates.get(getBindingAdapterPosition());
            TodoListItemAsset todoListItemAsset = todoListItemState.getTodoListItemAsset();

            // An item counts as completed only when completedAt is non-empty, so null or an empty
            // string both mean open.
            boolean isCompleted = !TextUtils.isEmpty(todoListItemState.getCompletedAt());
            if (isCompleted) {
                // Item is completed
                // Display as:
                // * Transparent Item Card
                // * Check Mark Icon
                iconCompleted.setVisibility(View.VISIBLE);
                progressRing.setEnabled(false);
                progressRing.setVisibility(View.GONE);
                // Completed items use the semi-bold weight with normal style, while open items use
                // bold.
                itemName.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_semi_bold), Typeface.NORMAL));
                // Holders are recycled, so the dimming, disabling and null listener undo any
                // earlier open-item state on this view.
                itemCard.setAlpha(0.5f);
                itemCard.setEnabled(false);
                itemCard.setOnClickListener(null);
            } else {
                // Item is not completed
                // Display as:
                // * Clickable Item Card
                // * Progress Ring
                int progress = todoListItemState.getProgress();
                // The num check stops a division by zero, and the asset check stops a null
                // dereference.
                if (progress > 0 && todoListItemAsset != null && todoListItemAsset.getNum() > 0) {
                    progressRing.setEnabled(true);
                    // The ring takes a percentage, so a progress of 3 with num 4 gives 3 * 100 / 4
                    // = 75.0.
                    progressRing.setProgress((progress * 100f) / todoListItemAsset.getNum());
                } else {
                    // No progress, no asset or a zero num leaves the ring shown but disabled.
                    progressRing.setEnabled(false);
                }

                iconCompleted.setVisibility(View.GONE);
                progressRing.setVisibility(View.VISIBLE);
                itemName.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_bold), Typeface.BOLD));
                itemCard.setAlpha(1f);
                itemCard.setEnabled(true);
                // The lambda captures this item's asset, and an item with no asset ignores the
                // click.
                itemCard.setOnClickListener(v -> {
                    if (todoListItemAsset != null) {
                        TodoListHelper.startTodoListItem((Activity)mContext, todoListItemAsset);
                    }
                });
            }

            // Name
            itemName.setText(todoListItemState.getDisplayName());

            // Duration
            if (todoListItemAsset == null || todoListItemAsset.getDuration() == 0) {
                // A missing asset or a zero duration hides the time label.
                time.setVisibility(View.GONE);
            } else {
                time.setText(Utils.getAttachmentDurationString(todoListItemAsset.getDuration()));
                time.setVisibility(View.VISIBLE);
            }

            // Image
            Glide.with(mContext).clear(image);
            // The pending Glide load and old drawable are cleared first, so a recycled view never
            // shows an earlier item's image or a late load for it.
            image.setImageDrawable(null);
            AttachmentAsset attachmentAsset = todoListItemState.getAttachmentAsset();
            if (attachmentAsset != null && !TextUtils.isEmpty(attachmentAsset.getSmallPreservedRatioUrl())) {
                // The small preserved-ratio URL is passed through Utils before it is given to
                // Glide.
                String url = Utils.getImagePathWithUrlAsDefault(mContext, attachmentAsset.getSmallPreservedRatioUrl());
                Glide.with(mContext).load(url).into(image);
            }
        }
    }
}
