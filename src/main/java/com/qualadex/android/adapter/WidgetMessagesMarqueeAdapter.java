/*
 * Shows message-center messages as a row of image tiles in a RecyclerView, and refreshMessages
 * replaces the list and redraws all rows. Each holder is an inner class so it can read the
 * adapter's list and context. It loads the message's image_url extra with Glide and opens the
 * message on click.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.urbanairship.messagecenter.Message;

import java.util.ArrayList;

public class WidgetMessagesMarqueeAdapter extends RecyclerView.Adapter {

    private final Context mContext;

    /**
     * Starts empty rather than null, so getItemCount returns zero before the first refresh.
     */
    private ArrayList<Message> mMessages = new ArrayList<>();

    public WidgetMessagesMarqueeAdapter(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ignores viewType because every row uses the same layout.
        return new MessageHolder(LayoutInflater.from(mContext).inflate(R.layout.dashboard_widget_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((MessageHolder) holder).bind();
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public void refreshMessages(@NonNull ArrayList<Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    public class MessageHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        ImageView mMessageGraphic;

        private MessageHolder(@NonNull View itemView) {
            super(itemView);
            mMessageGraphic = itemView.findViewById(R.id.message_graphic);
        }

        @Override
        public void bind() {
            Debug.v();
            // Looks the message up by the holder's current adapter position rather than by an
            // index passed in.
            Message message = mMessages.get(getBindingAdapterPosition());
            Glide.with(mContext)
                    .clear(mMessageGraphic);
            mMessageGraphic.setImageDrawable(null); // Remove the previously shown graphic
            String imageUrl = message.getExtrasMap().get("image_url");
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(mContext)
                        .load(imageUrl)
                        .into(mMessageGraphic);
            }
            itemView.setOnClickListener(view -> {
                // Each click opens the message captured at bind time and passes the viewed-message
                // event string resource.
                MessageHelper.openMessage(mContext, message, R.string.event_viewed_message);
            });
        }
    }
}
