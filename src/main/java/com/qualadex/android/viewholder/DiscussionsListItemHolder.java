/*
 * A list row that shows one discussion comment and, when tapped, opens the related flashcard
 * discussion. bindAsset casts the asset to DiscussionAsset, sets the message text, and installs a
 * click listener. That listener builds a navigation item carrying the resource id and the
 * discussion and hands it to FragmentFactory.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class DiscussionsListItemHolder extends BaseViewHolder {

    private final TextView mComment;

    public DiscussionsListItemHolder(@NonNull Context context, @NonNull ViewGroup container) {
        this(LayoutInflater.from(context).inflate(R.layout.discussions_list_item, container, false));
    }

    private DiscussionsListItemHolder(@NonNull View view) {
        super(view);

        mComment = view.findViewById(R.id.comment);
    }

    @Override
    public <T> void bindAsset(@NonNull Context context, @NonNull T asset) {
        // The cast throws if the adapter binds an asset of another type.
        final DiscussionAsset discussionAsset = (DiscussionAsset) asset;

        mComment.setText(discussionAsset.getMessage());

        // Set listener on view
        itemView.setOnClickListener(v -> {
            // Only flashcard discussions navigate; for any other or a null resource type the tap
            // does nothing, and the constant-first equals avoids a null dereference.
            if ("flashcard".equals(discussionAsset.getResourceType())) {
                final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_discussion_flashcard");
                navigationItemAsset.setResourceId(discussionAsset.getResourceId());
                navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", discussionAsset);
                // The bound context must be a FragmentActivity, otherwise this cast throws when
                // the row is tapped.
                FragmentFactory.setFragment((FragmentActivity) context, navigationItemAsset);
            }
        });
    }
}
