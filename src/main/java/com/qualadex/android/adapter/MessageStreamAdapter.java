/*
 * Shows message center messages from the Urban Airship SDK as a list and supports swipe-to-delete
 * with an undo option. updateMessages swaps in a new list. Each holder's bind reads the message at
 * its position, loads an optional image with Glide, and opens the message on tap. onItemDismiss
 * removes the row at once but defers the real deletion through MessageHelper until the undo
 * snackbar closes without its action. With no snackbar root it deletes immediately. The move,
 * select and clear hooks do nothing.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.urbanairship.messagecenter.Message;

import java.util.ArrayList;

public class MessageStreamAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
    private final Context            mContext;
    /**
     * Starts empty so getItemCount returns 0 before updateMessages runs, and it is replaced by the
     * caller's list on each update.
     */
    private ArrayList<Message> mMessages = new ArrayList<>();

    public MessageStreamAdapter(@NonNull Context context) {
        Debug.v();

        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Gives the same answer as checking that getItemCount is nonzero.
     */
    public boolean hasMessages() {
        boolean hasItems = false;

        if (mMessages.size() != 0) {
            hasItems = true;
        }

        return hasItems;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        messageViewHolder.bind();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(mContext).inflate(
                R.layout.message_stream_item, parent, false));
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // NOP
    }

    @Override
    public void onClearView(RecyclerView.ViewHolder viewHolder) {
        // NOP
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // NOP
    }

    @Override
    public void onItemDismiss(final int position, @NonNull RecyclerView recyclerView,
                              @Nullable CoordinatorLayout root) {
        Debug.v(position);

        // The removed message is held here so that undo can put it back at the same index.
        final Message message = mMessages.remove(position);
        // The RecyclerView's context is captured for the delete, which may run later, after the
        // snackbar closes.
        final Context context = recyclerView.getContext();

        notifyItemRemoved(position);
        // Position 0 is rebound after both the removal and an undo insert.
        notifyItemChanged(0);

        if (null != root) {
            Snackbar.make(root, mContext.getResources().getString(R.string.message_deleted), Snackbar.LENGTH_LONG)
                    .setAction(mContext.getResources().getString(R.string.action_undo), view -> {
                        Debug.v();

                        // Reinserts the message at its original index and then scrolls there so
                        // the restored row is visible.
                        mMessages.add(position, message);

                        notifyItemInserted(position);
                        notifyItemChanged(0);

                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                        if (layoutManager != null) {
                            layoutManager.scrollToPosition(position);
                        }
                    })
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            Debug.v("event: %s", event);

                            // Only a dismissal caused by the undo action keeps the message. Every
                            // other dismiss event, such as a timeout or a swipe, deletes it.
                            switch (event) {
                                case DISMISS_EVENT_ACTION:
                                    // Undo was chosen, keep the message
                                    break;
                                default:
                                    MessageHelper.deleteMessage(context, message);
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            // Without a CoordinatorLayout there is no undo, so the message is deleted right away.
            MessageHelper.deleteMessage(context, message);
        }
    }

    public void updateMessages(@NonNull ArrayList<Message> messages) {
        Debug.v();

        // The caller's list is used directly and every row is redrawn.
        mMessages = messages;
        notifyDataSetChanged();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final ImageView messageGraphic;
        private final TextView titleTextView;
        private final TextView timeTextView;
        private final TextView unreadIndicatorView;

        @Override
        public void bind() {
            Message message = mMessages.get(getBindingAdapterPosition());

            // Clears any earlier Glide load on this recycled view so an old image cannot land in
            // the new row.
            Glide.with(mContext).clear(messageGraphic);
            // The image comes from the message extra keyed image_url, and an empty or missing
            // value hides the graphic.
            String imageUrl = message.getExtrasMap().get("image_url");
            Debug.v("imageUrl: %s", imageUrl);
            if (TextUtils.isEmpty(imageUrl)) {
                messageGraphic.setImageDrawable(null);
                messageGraphic.setVisibility(View.GONE);
            } else {
                Glide.with(mContext).load(imageUrl).into(messageGraphic);
                messageGraphic.setVisibility(View.VISIBLE);
            }

            titleTextView.setText(message.getTitle());
            timeTextView.setText(Utils.getTimeRelativeToNow(mContext, message.getSentDateMS()));

            // The unread indicator shows only for messages that are not yet read.
            unreadIndicatorView.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);

            // The listener captures this message, so it is set again on every bind to match the
            // row's current content.
            itemView.setOnClickListener(v -> MessageHelper.openMessage(mContext, message, R.string.event_viewed_message_stream_message));
        }

        private MessageViewHolder(View itemView) {
            super(itemView);
            messageGraphic       = itemView.findViewById(R.id.message_graphic);
            titleTextView        = itemView.findViewById(R.id.title_text_view);
            timeTextView         = itemView.findViewById(R.id.time_text_view);
            unreadIndicatorView  = itemView.findViewById(R.id.unread_indicator_view);
        }
    }
}
