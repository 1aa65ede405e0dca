/*
 * Holds a single TextView, built in code, as the whole item view, styled with large padding and
 * the primary colour. bindAsset shows the given link text and makes a tap open it in a custom tab.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.Utils;

/**
 * Last row of the search results: the link where the user can suggest a topic.
 */
public class SuggestTopicHolder extends RecyclerView.ViewHolder {

    private final TextView mSuggestTopic;

    public SuggestTopicHolder(@NonNull Context context, @NonNull ViewGroup parent) {
        // The item view must exist before super returns, so the TextView is created inline and
        // then read back from itemView.
        super(new TextView(context));
        mSuggestTopic = (TextView) itemView;
        mSuggestTopic.setId(R.id.suggest_topic_holder);
        // RecyclerView.LayoutParams with MATCH_PARENT width make the row span the list, so the
        // whole row takes the tap.
        mSuggestTopic.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.global_padding_large);
        mSuggestTopic.setPadding(padding, padding, padding, padding);
        mSuggestTopic.setTextColor(ContextCompat.getColor(context, R.color.primary));
    }

    /**
     * @param suggestTopicUrl - Page for suggesting a topic, opened on tap.
     */
    public void bindAsset(@NonNull Context context, @NonNull String suggestTopicUrl) {
        mSuggestTopic.setText(suggestTopicUrl);
        // Set on each bind so the listener captures the current link; a recycled holder's earlier
        // URL is replaced.
        itemView.setOnClickListener(v -> Utils.openUrlInCustomTabs(context, suggestTopicUrl, context.getString(R.string.value_search)));
    }
}
