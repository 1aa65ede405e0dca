/*
 * Renders one learning module, either as its regular page or, when the completion flag is set, as
 * its completion page. newInstance packs the module asset and the flag into the arguments, and
 * onCreate unpacks them into fields. onCreateView then inflates the layout and fills it in a
 * single pass, using the flag to choose which views to hide and which HTML to show. The title is
 * set the same way in both modes.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.ui.ContentSmartView;

public class LearningModuleFragment extends BaseFragment {

    private static final String KEY_LEARNING_MODULE = "key_learning_module";
    private static final String KEY_COMPLETION_PAGE = "key_completion_page";

    private LearningModuleAsset mLearningModuleAsset;
    /**
     * False both when the flag was passed as false and when no arguments exist, so either case
     * falls back to the regular page.
     */
    private boolean bIsCompletionPage;

    public static LearningModuleFragment newInstance(@NonNull LearningModuleAsset asset, boolean isCompletionPage) {
        LearningModuleFragment fragment = new LearningModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_LEARNING_MODULE, asset);
        bundle.putBoolean(KEY_COMPLETION_PAGE, isCompletionPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the arguments in onCreate means the same values are restored after the system
        // re-creates the fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLearningModuleAsset = bundle.getParcelable(KEY_LEARNING_MODULE);
            bIsCompletionPage = bundle.getBoolean(KEY_COMPLETION_PAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_learning_module, container, false);

        // Every view is looked up on the freshly inflated mView and filled at once inside
        // onCreateView, rather than later in onViewCreated.
        View completeView = mView.findViewById(R.id.complete);

        ImageView imageView = mView.findViewById(R.id.featured_image);
        TextView titleView = mView.findViewById(R.id.title);
        View dividerView = mView.findViewById(R.id.divider);
        ContentSmartView descriptionView = mView.findViewById(R.id.description);
        ContentSmartView additionalInformationView = mView.findViewById(R.id.additional_information);

        // Determine if we should use the completion page data.
        if (bIsCompletionPage) {
            // Hide image and additional information.
            imageView.setVisibility(View.GONE);
            additionalInformationView.setVisibility(View.GONE);

            // In completion mode the description slot carries the completion HTML instead of the
            // module description. The complete marker and the divider keep their layout
            // visibility; only the image and the additional information are hidden.
            descriptionView.setContent(null, mLearningModuleAsset.getCompletionPageHtml());
        } else {
            // Hide complete view if not completed.
            if (!mLearningModuleAsset.isCompleted()) {
                // In regular mode the complete marker stays visible only for modules already
                // completed.
                completeView.setVisibility(View.GONE);
            }

            // Hide divider.
            dividerView.setVisibility(View.GONE);

            // Load featured image.
            AttachmentAsset featuredImage = mLearningModuleAsset.getFeaturedImage();
            // With no featured image, or with an empty preview URL, Glide is never called and the
            // image view keeps its layout default.
            if (featuredImage != null) {
                String imageUrl = Utils.getImagePreviewUrl(mContext, featuredImage, 1);
                if (!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(mContext).load(imageUrl).into(imageView);
                }
            }

            // Load description and additional information.
            descriptionView.setContent(null, mLearningModuleAsset.getDescription());
            additionalInformationView.setContent(null, mLearningModuleAsset.getAdditionalInformationHtml());
        }

        // General content.
        titleView.setText(Html.fromHtml(mLearningModuleAsset.getTitle(), Html.FROM_HTML_MODE_LEGACY));

        return mView;
    }
}
