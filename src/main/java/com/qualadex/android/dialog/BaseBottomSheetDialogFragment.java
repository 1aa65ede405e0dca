/*
 * Base for bottom-sheet dialogs that open fully expanded with no collapsed state. onCreate reads
 * the navigation item from the arguments and captures the hosting context as a dismiss listener
 * when it implements that interface. onCreateView inflates a shared frame and places the subclass
 * layout from getContainerView() inside it. onViewCreated expands the sheet, wires the host
 * listener and then calls the subclass hook onViewCreated(View).
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * The navigation item asset used to construct the UI of the dialog.
     */
    NavigationItemAsset mNavigationItemAsset;
    /**
     * Set only when the context implements DialogInterface.OnDismissListener; otherwise the host
     * receives no dismiss callback.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /*
     * ********************************************************************************************
     * Helper methods
     * ********************************************************************************************
     */

    @LayoutRes
    public abstract int getContainerView();

    /**
     * Subclass hook called last in onViewCreated, after the sheet has been expanded.
     */
    public abstract void onViewCreated(@NonNull View view);

    /*
     * ********************************************************************************************
     * Public Methods
     * ********************************************************************************************
     */

    public void show(@NonNull FragmentActivity activity) {
        // The simple class name is used as the fragment tag.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    /*
     * ********************************************************************************************
     * Overrides
     * ********************************************************************************************
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.HLT_Transparent);

        Context context = getContext();
        if (context instanceof DialogInterface.OnDismissListener) {
            mOnDismissListener = (DialogInterface.OnDismissListener) context;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // This literal key matches BaseDialogFragment.KEY_NAVIGATION_ITEM, so both dialog
            // bases read the same argument.
            mNavigationItemAsset = arguments.getParcelable("key_navigation_item");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sheet_modal, container, false);
        if (view != null) {
            int containerView = getContainerView();
            // A layout ID of 0 leaves the container empty; otherwise the subclass layout is
            // inflated and attached into the container.
            if (containerView != 0) {
                ViewGroup containerLayout = view.findViewById(R.id.container);
                inflater.inflate(containerView, containerLayout);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {

            // Expand dialog
            ViewGroup layout = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // A match-parent height, the expanded state and skipCollapsed make the sheet open at
            // full height, so dragging it down dismisses it instead of stopping at a peek height.
            layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.global_padding_small), 0, 0);
            layout.setClipToPadding(false);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);

            if (mOnDismissListener != null) {
                // Set on the dialog directly; the fragment's own dismiss handling runs before the
                // host listener.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The fragment's own onDismiss is called explicitly because this listener
                        // replaces the one on the dialog.
                        BaseBottomSheetDialogFragment.this.onDismiss(dialogInterface);
                        mOnDismissListener.onDismiss(dialogInterface);
                    }
                });
            }
        }

        onViewCreated(view);
    }
}
