/*
 * A list row for an interactive case study grouping that shows its HTML name and an icon
 * reflecting access and progress. bindAsset decides once whether the grouping is unlocked, either
 * through a free purchase order or a premium purchase. It uses that flag both to choose the icon
 * and in the click listener, which either opens the grouping or shows the upgrade screen.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.GroupingAsset;

public class InteractiveCaseStudyListItem extends BaseViewHolder {
    private final TextView mContent;
    private final TextView mIconText;
    private final ImageView mIcon;

    public InteractiveCaseStudyListItem(@NonNull Context context, @NonNull ViewGroup container) {
        this(LayoutInflater.from(context).inflate(R.layout.interactive_case_study_list_item, container, false));
    }

    private InteractiveCaseStudyListItem(@NonNull View view) {
        super(view);
        Debug.v();

        mContent = view.findViewById(R.id.content);
        mIcon = view.findViewById(R.id.icon);
        mIconText = view.findViewById(R.id.icon_text);
    }

    @Override
    public <T> void bindAsset(@NonNull final Context context, @NonNull T asset) {
        Debug.v();

        final GroupingAsset groupingAsset = (GroupingAsset) asset;

        // Assign content
        mContent.setText(Html.fromHtml(groupingAsset.getName(), Html.FROM_HTML_MODE_LEGACY));

        // Hide and initialize
        mIconText.setVisibility(View.GONE);

        // Do they have access to view this case study?
        final boolean unlocked = groupingAsset.isPurchaseOrderFree(context) || groupingAsset.isPurchaseOrderPremiumPurchased();

        // Icon and description
        if (unlocked) {
            // Icon by grouping state
            switch (groupingAsset.getState()) {
                // State 1 shows the arrow, 2 also shows the continue label, and 4 shows the
                // correct-target icon; other states leave the icon as it was, and the label stays
                // hidden because it is set to gone above on every bind.
                case 1:
                    mIcon.setImageResource(R.drawable.ic_card_arrow);
                    break;
                case 2:
                    mIconText.setText(R.string.continue_button);
                    mIconText.setVisibility(View.VISIBLE);
                    mIcon.setImageResource(R.drawable.ic_card_arrow);
                    break;
                case 4:
                    mIcon.setImageResource(R.drawable.ic_target_correct);
                    break;
            }
        } else {
            // Not unlocked yet
            mIcon.setImageResource(R.drawable.icon_lock_library);
            // Gives screen readers a label for the lock icon.
            mIcon.setContentDescription("lock");
        }

        // Set listener on view
        itemView.setOnClickListener(v -> {
            // The flag was captured at bind time, so a later purchase only changes the tap's
            // outcome once the row is bound again.
            if (unlocked) {
                // User has access, so open the interactive case study
                Utils.openGrouping(context, groupingAsset);
            } else {
                // User needs to purchase access
                FragmentFactory.showUpgradeScreen(context, null, null);
            }
        });
    }
}
