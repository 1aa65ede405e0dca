package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base class for all fragments.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * The key for an id bundled in the arguments.
     */
    public static final String KEY_ID = "key_id";

    /**
     * The view for this fragment.
     */
    protected View mView;

    /**
     * The parent activity for this fragment, adjusted to the {@link Context}.
     */
    public Context mContext;

    /**
     * The handler used to post runnables.
     */
    protected Handler mHandler;

    /**
     * The parent fragment manager of this fragment.
     */
    public FragmentManager mFragmentManager;

    /**
     * The manager for child fragments of this fragment.
     */
    protected FragmentManager mChildFragmentManager;

    /**
     * The navigation item for this fragment instance.
     */
    protected NavigationItemAsset mNavigationItemAsset;

    /**
     * The current title for the toolbar.
     */
    protected String mTitle;

    /**
     * Null when the fragment was built without a "key_navigation_item_asset" argument.
     */
    public NavigationItemAsset getNavigationItemAsset() {
        return mNavigationItemAsset;
    }

    public String getToolbarTitle() {
        return mTitle;
    }

    /**
     * Called to do initial creation of the fragment. Called after onAttach and before
     * onCreateView.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Subclasses rely on every field below being set once super.onCreate returns.
        super.onCreate(savedInstanceState);
        Debug.v();

        // Get the context.
        mContext = getActivity();

        // Get the fragment manager.
        mFragmentManager = getParentFragmentManager();

        // Get the child fragment manager.
        mChildFragmentManager = getChildFragmentManager();

        // Attach a handler to post runnables on.
        mHandler = new Handler();

        // Get arguments.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Always read under the same key, so subclasses only need to put the item into their
            // arguments.
            mNavigationItemAsset = arguments.getParcelable("key_navigation_item_asset");
        }

        Debug.v("navigationItem: %s", mNavigationItemAsset);
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        // Each resume shows the toolbar again, undoing any hide left by an earlier screen; the
        // host must be a BaseActivity or the cast throws.
        super.onResume();
        Debug.v();

        // Make sure the toolbar is not hidden.
        ((BaseActivity) mContext).hideToolbar(false);
    }

    /**
     * Default click listener for views implementing {@link View.OnClickListener}.
     * Override with your own click listener to handle click events.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Defaults to no action.
    }

    /**
     * Sets the corresponding fragment for the passed {@link NavigationItemAsset}.
     *
     * @param navigationItem The navigation item to grab the fragment for.
     */
    public void setFragment(@NonNull final NavigationItemAsset navigationItem) {
        Debug.v();
        // The host activity is passed to FragmentFactory, which handles the navigation.
        FragmentFactory.setFragment((Activity) mContext, navigationItem);
    }

    /**
     * Updates the title for the Toolbar.
     */
    public void setToolbarTitle(@Nullable final String title) {
        // Save title, overriding any from when the fragment was initially built.
        mTitle = title;

        // Set the title.
        Debug.v("isHomeActivity: %b, title: %s", (mContext instanceof HomeWidgetActivity), mTitle);

        // The title is saved every time but not pushed to the toolbar on HomeWidgetActivity; any
        // other host must be a BaseActivity.
        if(!(mContext instanceof HomeWidgetActivity)) {
            ((BaseActivity) mContext).setToolbarTitle(mTitle);
        }
    }
}
