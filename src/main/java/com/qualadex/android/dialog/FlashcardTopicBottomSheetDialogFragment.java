/*
 * Hosts a TopicFragment for the given navigation item in the bottom sheet's child container. The
 * fragment is added only when none is already there.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.NavigationItemAsset;

public class FlashcardTopicBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    public static FlashcardTopicBottomSheetDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item", navigationItemAsset);
        FlashcardTopicBottomSheetDialogFragment fragment = new FlashcardTopicBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view) {
        // After recreation, the child fragment manager restores the earlier TopicFragment, and
        // this check keeps a second one from being stacked on top of it.
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            TopicFragment topicFragment = TopicFragment.newInstance(mNavigationItemAsset);
            // commitAllowingStateLoss lets the add run even after state has been saved, but a
            // transaction made at that point is not kept if the state is later restored.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.container, topicFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public int getContainerView() {
        return 0;
    }
}
