/*
 * Full-screen transparent dialog whose content can be dragged and flung away. onCreateView
 * inflates the shared frame, and onViewCreated wires the close button and the fling container,
 * which fades the layout while dragging and dismisses the dialog when the fling ends.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.ui.FlingableContainer;

public class BaseFlingableDialogFragment extends BaseDialogFragment {

    /**
     * Assigned in onViewCreated, so subclasses may use them only after calling
     * super.onViewCreated.
     */
    View mCloseButton;
    FlingableContainer mFlingContainer;

    @Override
    public int getStyle() {
        return R.style.HLT_Fullscreen_Transparent;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in mDialogLayout so the fling listener can fade the whole dialog.
        mDialogLayout = inflater.inflate(R.layout.fragment_flingable_dialog, container, false);
        return mDialogLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Handle close button
        mCloseButton = view.findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(view2 -> dismissAllowingStateLoss());

        // Handle fling listener
        mFlingContainer = view.findViewById(R.id.flingable_container);
        mFlingContainer.setFlingDragListener(new FlingableContainer.FlingDragListener() {

            @Override
            public void onFlingDragUpdate(float position) {
                // The alpha falls faster as the drag grows: a position of 0 gives 1.0, 0.25 gives
                // 0.875, and 1 gives 0.
                float alphaValue = 1.0f - (float) Math.pow(position, 1.5);
                mDialogLayout.setAlpha(alphaValue);
            }

            @Override
            public void onFlingEnd() {
                // Dismissal allows state loss so a fling that ends after the state is saved still
                // closes the dialog.
                dismissAllowingStateLoss();
            }
        });
    }
}
