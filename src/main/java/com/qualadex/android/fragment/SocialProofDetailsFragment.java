/*
 * Detail screen for community statistics. onCreate reads a SocialProofAsset and a
 * WidgetSocialProofConfig as Parcelables from the navigation asset's extra bundle, under the two
 * public keys. onCreateView fills a background image, the title, the description, four count rows
 * and a share button from them, and onResume sets the toolbar header. Both objects are
 * dereferenced without null checks, so whoever opens this screen must put both into the extra
 * bundle.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

import java.text.NumberFormat;

public class SocialProofDetailsFragment extends BaseFragment {

    /**
     * Public so that callers building the navigation asset's extra bundle use the same keys that
     * onCreate reads.
     */
    public static final String KEY_SOCIAL_PROOF_DATA = "key_social_proof_data";
    public static final String KEY_SOCIAL_PROOF_CONFIG = "key_social_proof_config";

    private SocialProofAsset mSocialProofData;
    private WidgetSocialProofConfig mSocialProofConfig;

    public static SocialProofDetailsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);

        SocialProofDetailsFragment fragment = new SocialProofDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fills one statistic row with its label and a value formatted for the default locale, so
     * 1234567 shows as "1,234,567" in a US locale. When showTopBorder is set, it makes the
     * upper_divider view of the fragment layout visible.
     */
    private void setupDetailHolder(@NonNull View holder, @StringRes int labelResId, long value, boolean showTopBorder) {
        TextView label = holder.findViewById(R.id.label);
        label.setText(labelResId);

        TextView valueText = holder.findViewById(R.id.value);
        valueText.setText(NumberFormat.getNumberInstance().format(value));

        if (showTopBorder) {
            mView.findViewById(R.id.upper_divider).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data is read from the navigation asset's extra bundle, not from the fragment
        // arguments, after super.onCreate has run.
        Bundle args = mNavigationItemAsset.getExtraBundle();
        mSocialProofData = args.getParcelable(KEY_SOCIAL_PROOF_DATA);
        mSocialProofConfig = args.getParcelable(KEY_SOCIAL_PROOF_CONFIG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate view.
        mView = inflater.inflate(R.layout.fragment_social_proof_details, container, false);

        ImageView bgImage = mView.findViewById(R.id.bg_image);
        // Glide loads the image asynchronously and shows it in bgImage once it arrives.
        Glide.with(mContext).load(mSocialProofConfig.bgImageUrl).into(bgImage);

        TextView title = mView.findViewById(R.id.title);
        title.setText(mSocialProofConfig.social_proof_title);

        TextView description = mView.findViewById(R.id.description);
        description.setText(mSocialProofConfig.social_proof_description);

        View membersStudying = mView.findViewById(R.id.members_studying);
        // Only this first row passes true, so only it turns on the top divider.
        setupDetailHolder(membersStudying, R.string.social_proof_members_studying_now, mSocialProofData.total_active_users_1h, true);

        View totalMembers = mView.findViewById(R.id.total_members);
        setupDetailHolder(totalMembers, R.string.social_proof_total_members, mSocialProofData.total_active_users, false);

        View totalAnswers = mView.findViewById(R.id.total_answers);
        setupDetailHolder(totalAnswers, R.string.social_proof_total_questions_answered, mSocialProofData.total_questions_answered, false);

        View answersToday = mView.findViewById(R.id.answers_today);
        setupDetailHolder(answersToday, R.string.social_proof_questions_answered_today, mSocialProofData.total_questions_answered_24h, false);

        TextView shareButtonText = mView.findViewById(R.id.share_button_text);
        shareButtonText.setText(mSocialProofConfig.social_proof_share_text);

        View shareButton = mView.findViewById(R.id.share_button);
        // The context is cast to Activity because the share helper needs one.
        shareButton.setOnClickListener(v -> ShareHelper.showSocialProofShareMessage((Activity) mContext, mSocialProofConfig));

        // Return inflated view.
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header is set in onResume, so it is applied again whenever the screen returns to the
        // foreground.
        setToolbarTitle(mSocialProofConfig.social_proof_header);
    }

}
