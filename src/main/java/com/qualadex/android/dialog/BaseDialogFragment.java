/*
 * Base for full-frame dialogs that report a result to the host when they close. onCreate caches
 * the activity, applies the style from the overridable getStyle(), and reads an optional
 * navigation item from the arguments. dismissWithResult stores a value before dismissing, and
 * onDismiss passes the stored value, or null, to the registered OnDismissListener.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Key for bundle argument that holds a navigation item asset for the dialog.
     */
    protected static final String KEY_NAVIGATION_ITEM = "key_navigation_item";

    protected Context mContext;
    protected View mDialogLayout;
    protected NavigationItemAsset mNavigationItemAsset;
    protected DialogInterface.OnClickListener mOnClickListener;
    private OnDismissListener mOnDismissListener;

    /**
     * Stays null unless dismissWithResult was called, and is reported on every dismissal.
     */
    private Object mDismissResult;

    /*
     * ********************************************************************************************
     * Interfaces
     * ********************************************************************************************
     */

    public interface OnDismissListener {
        /**
         * Receives null when the dialog was closed without dismissWithResult.
         */
        void onDismiss(@Nullable Object result);
    }

    /*
     * ********************************************************************************************
     * Public Methods
     * ********************************************************************************************
     */

    public void dismissWithResult(@Nullable Object result) {
        // The result is stored before dismissing so that onDismiss, through notifyHostOfDismissal,
        // delivers it to the listener.
        mDismissResult = result;
        dismissAllowingStateLoss();
    }

    public int getStyle() {
        // Subclasses override this to change the theme that onCreate applies.
        return R.style.HLT_NoActionBar;
    }

    public void notifyHostOfDismissal() {
        Debug.v();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mDismissResult);
        }
    }

    public void setOnClickListener(@NonNull DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnDismissListener(@Nullable OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void show(@NonNull FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    /*
     * ********************************************************************************************
     * Overrides
     * ********************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Null if the fragment is not attached to an activity when created; subclasses rely on
        // this field from onCreate onward.
        mContext = getActivity();
        setStyle(STYLE_NO_FRAME, getStyle());

        Bundle arguments = getArguments();
        if (arguments != null) {
            mNavigationItemAsset = arguments.getParcelable(KEY_NAVIGATION_ITEM);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        notifyHostOfDismissal();
    }
}
