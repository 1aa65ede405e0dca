/*
 * Shows the details of one flashcard in a bottom sheet using a QuestionInfoView. newInstance packs
 * the navigation item, optional metadata, position and total into the arguments. onCreate unpacks
 * everything except the navigation item. onViewCreated then passes those values and the inherited
 * mNavigationItemAsset to the view, with the view's info section hidden.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.QuestionInfoView;

public class FlashcardInfoBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    public static FlashcardInfoBottomSheetDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                                     @Nullable FlashcardMetaDataAsset metaDataAsset, int index, int size) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item", navigationItemAsset);
        // The metadata may be null, and the sheet then shows the question without it.
        args.putParcelable("key_flashcard_meta_data", metaDataAsset);
        args.putInt("key_index", index);
        args.putInt("key_size", size);
        FlashcardInfoBottomSheetDialogFragment fragment = new FlashcardInfoBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * mIndex and mSize stay 0 when no arguments were set.
     */
    private int mIndex;
    private int mSize;
    @Nullable
    private FlashcardMetaDataAsset mFlashcardMetaDataAsset;

    @Override
    public int getContainerView() {
        return R.layout.fragment_flashcard_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unpack arguments
        Bundle bundle = getArguments();
        // With no arguments bundle, the metadata stays null and the position and total stay 0.
        if (bundle != null) {
            mFlashcardMetaDataAsset = bundle.getParcelable("key_flashcard_meta_data");
            mIndex = bundle.getInt("key_index");
            mSize = bundle.getInt("key_size");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view) {
        QuestionInfoView questionInfoView = view.findViewById(R.id.question_info_view);
        // The info section is hidden before the data is bound, so only the question details show.
        questionInfoView.setInfoVisibility(View.GONE);
        questionInfoView.setData(mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize);
    }
}
