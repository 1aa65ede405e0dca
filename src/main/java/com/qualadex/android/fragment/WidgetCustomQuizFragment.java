/*
 * Shows the footer under a carousel of custom quizzes and decides what tapping "create" does.
 * onCreate reads the quiz limit from a product var. setupFooterView counts the quiz cards held in
 * the navigation item's extra bundle. With no quizzes it inflates an empty-state footer with a
 * lock indicator and configurable text; otherwise it inflates a plain create button. Both footers
 * get a create button whose tap compares the card count with the limit. At or above the limit it
 * shows a dialog whose button opens the navigation item; below it the custom quiz builder starts.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class WidgetCustomQuizFragment extends WidgetCarouselFragment {

    /**
     * Read once in onCreate, with CustomQuizListFragment.MAX_NUMBER_OF_QUIZZES_DEFAULT used when
     * no product var is set; the create button's listener compares it with the card count.
     */
    private int mQuizLimit;

    /**
     * Attaches both assets to the new fragment as arguments through
     * WidgetBaseFragment.setArguments, so the fields used below come from there.
     */
    public static WidgetCustomQuizFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());

        WidgetCustomQuizFragment fragment = new WidgetCustomQuizFragment();
        WidgetBaseFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Fetch custom quiz limit product var, used later when the create button is tapped
        mQuizLimit = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_limit), CustomQuizListFragment.MAX_NUMBER_OF_QUIZZES_DEFAULT);
    }

    @Override
    public void setupFooterView(@NonNull ViewGroup footerLayout, @NonNull NavigationItemAsset navigationItemAsset) {
        // The card list stands for the quizzes already created; a missing list counts as zero
        // quizzes.
        final ArrayList<?> cardAssets = navigationItemAsset.getExtraBundle().getParcelableArrayList("extra_widget_carousel_cards");

        // Captured as a final value, so the click listener compares against the count at the time
        // the footer was built, not a later one.
        final int numberOfQuizzes = (cardAssets != null) ? cardAssets.size() : 0;
        Debug.v("numberOfQuizzes: %d", numberOfQuizzes);

        // Update footer view
        footerLayout.removeAllViews();

        View footerView;
        // Zero quizzes gets the empty-state footer with title, subtitle and lock; any other count
        // gets only the create button.
        if (numberOfQuizzes == 0) {
            footerView = mLayoutInflater.inflate(R.layout.custom_quiz_footer, footerLayout, false);

            // Either a free purchase order or a purchased premium one counts as unlocked, which
            // removes the lock icon and switches the content description.
            final boolean purchased = navigationItemAsset.isPurchaseOrderFree(mContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased();
            Debug.v("purchased: %b", purchased);

            // Locked indicator
            final TextView title = footerView.findViewById(R.id.title);
            title.setContentDescription(mContext.getString(purchased ? R.string.unlock : R.string.lock));
            // A drawable id of 0 means no left drawable, so unlocked footers show no icon.
            title.setCompoundDrawablesWithIntrinsicBounds(purchased ? 0 : R.drawable.icon_lock, 0, 0, 0);

            // Title
            final String quizTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_header_text), null);
            // A missing or empty product var leaves the layout's default title in place.
            if (!TextUtils.isEmpty(quizTitle)) {
                title.setText(quizTitle);
            }

            // Detail
            final TextView subtitle = footerView.findViewById(R.id.subtitle);
            // Made visible explicitly, since the tiered-subscription case below may hide it.
            subtitle.setVisibility(View.VISIBLE);

            final String quizDetail = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_detail_text), null);
            if (!TextUtils.isEmpty(quizDetail)) {
                subtitle.setText(quizDetail);
            }

            // Check for a tiered subscription app, and hide the subtitle if applicable
            if (!purchased) {
                // When the app uses tiered subscriptions and nothing is purchased, this trial
                // prompt replaces any configured header text and the subtitle is hidden.
                if (navigationItemAsset.getExtraBundle().getBoolean("extra_widget_carousel_is_tiered_subs")) {
                    title.setText(R.string.start_trial_to_create_quiz);
                    subtitle.setVisibility(View.GONE);
                }
            }
        } else {
            // Show button to create a new custom quiz
            footerView = mLayoutInflater.inflate(R.layout.view_custom_quiz_button, footerLayout, false);
        }

        // Both footer layouts must contain a view with this id, or the calls below fail.
        final Button createButton = footerView.findViewById(R.id.btn_create_quiz);

        // Set the create button text if configured
        final String newCardText = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_button_text), null);
        // An empty or missing product var keeps the layout's own button text.
        if (!TextUtils.isEmpty(newCardText)) {
            createButton.setText(newCardText);
        }

        createButton.setOnClickListener(v -> {
            Debug.v();
            // The limit counts as reached when the count is at or above it. For example, a limit
            // of 3 with 3 quizzes shows the dialog, while 2 quizzes starts the builder. A limit of
            // 0 always shows the dialog.
            if (mQuizLimit <= numberOfQuizzes) {
                final CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                builder.setTitle(R.string.custom_quiz_limit_reached_title);
                // The subtitle resource is parsed as HTML in legacy mode, so markup in the string
                // is rendered.
                builder.setSubTitle(Html.fromHtml(mContext.getString(R.string.custom_quiz_limit_reached_subtitle), Html.FROM_HTML_MODE_LEGACY));
                builder.setPositiveButton(R.string.got_it, (d, which) -> {
                    Debug.v();
                    // Open the navigation item if the user tapped the positive button
                    FragmentFactory.setFragment(((Activity) mContext), navigationItemAsset);
                });
                builder.create().show();
            } else {
                // The event string id is passed along, presumably so the builder can tag its
                // analytics with where the quiz was started.
                QuizUtils.startCustomQuizBuilder(mContext, navigationItemAsset, R.string.event_create_custom_quiz_from_home_screen);
            }
        });

        // The new footer replaces the views removed above, and the container is shown even if it
        // was hidden before.
        footerLayout.addView(footerView);
        footerLayout.setVisibility(View.VISIBLE);
    }

}
