package com.qualadex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Extension of flashcard container that will
 * update the view with terminology related data.
 */
public class TerminologyContainerFragment extends FlashcardContainerFragment {

    public static final int CAMERA_DISTANCE = 4000;
    public static final double MIN_CARD_HEIGHT = 0.4;
    /**
     * The class names serve both as child fragment tags and as the preference keys that record
     * whether each side's tip was shown.
     */
    private static final String TAG_FRONT_FRAGMENT = TerminologyFrontFragment.class.getSimpleName();
    private static final String TAG_BACK_FRAGMENT = TerminologyBackFragment.class.getSimpleName();

    /**
     * The card's position goes under key_index; flip compares it with mSize to detect the last
     * card.
     */
    public static TerminologyContainerFragment newInstance(int index, NavigationItemAsset navigationItemAsset, FlashcardAsset asset, boolean hasNavPrevious, boolean hasNavNext) {
        Debug.v("index: %d, hasNavPrevious: %b, hasNavNext: %b, flashcardAsset: %s", index, hasNavPrevious, hasNavNext, asset);
        TerminologyContainerFragment fragment = new TerminologyContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_id", asset);
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putBoolean("key_nav_previous", hasNavPrevious);
        args.putBoolean("key_nav_next", hasNavNext);
        args.putInt("key_index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the todo list and tracks the view once the asset and
     * category are known and the fragment is resumed.
     */
    private void checkTerminologyReady() {
        Debug.v();
        if (mContext != null) {
            // The two ids are added by onFlashcardUpdated and onCategoryUpdated, so this check
            // passes only after both callbacks have run.
            boolean hasAssetId = mAnalyticsProperties.containsKey(mContext.getString(R.string.property_asset_id));
            boolean hasCategoryId = mAnalyticsProperties.containsKey(mContext.getString(R.string.property_category_id));

            if (isResumed() && hasAssetId && hasCategoryId) {
                TodoListHelper.updateTodoListItemStatesForTodoItemType(
                        mContext,
                        "view_asset",
                        "term",
                        mAsset.getId());
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_terminology), mAnalyticsProperties);
            }
        }
    }

    /**
     * Helper that retrieves the child fragment front or back terminology fragment instance.
     *
     * @param tag tag of fragment
     * @return the fragment instance
     */
    private Fragment getChildFragmentByTag(String tag) {
        // Returns null when there is no child manager or no fragment with the tag, and every
        // caller checks for null.
        if (mChildFragmentManager != null) {
            Debug.v("index: %d", mIndex);
            final Fragment fragment = mChildFragmentManager.findFragmentByTag(tag);
            Debug.v("fragment: %s", fragment);
            return fragment;
        }

        return null;
    }

    /**
     * Trigger the intent that allows the user to send a
     * reporting email to the help desk.
     */
    private void improveThisTerminology() {
        Debug.v();
        // The context is cast to Activity, so this fragment must be attached to an activity.
        new Utils.SupportEmailIntentBuilder((Activity) mContext)
                .setSubject(mContext.getString(
                        R.string.improve_this_terminology_subject,
                        App.getInstance(mContext).getProductName(),
                        mAsset.getId()))
                .setBody(mContext.getString(
                        R.string.improve_this_terminology_body,
                        mAsset.getId()))
                .startIntent();
        Analytics.trackEvent(mContext.getString(R.string.event_improved_asset), mAnalyticsProperties);
    }

    /**
     * Sets the view to the back of the flashcard.
     */
    private void showBack() {
        // mFlipped is set before the transaction is built so that showHideFragments shows the
        // back. Swiping stays disabled until showFront enables it again.
        mFlipped = true;
        if (mChildFragmentManager != null && mPagerNavigationCallbacks != null) {
            mPagerNavigationCallbacks.disableSwiping();
            final FragmentTransaction fragmentTransaction = mChildFragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out)
                    .addToBackStack(null);
            showHideFragments(fragmentTransaction);
            // Allowing state loss lets the flip commit even after state is saved, at the cost of
            // losing it on restore.
            fragmentTransaction.commitAllowingStateLoss();

            if (mHandler != null) {
                // The tip timer is scheduled only when flipping to the back; flip cancels any
                // pending tip first.
                mHandler.postDelayed(mRunnableShowTip, TIP_DELAY_SHOW_TIME);
            }
        }
    }

    /**
     * Sets the view to the front of the flashcard.
     */
    private void showFront() {
        Debug.v();
        mFlipped = false;
        if (mChildFragmentManager != null && mPagerNavigationCallbacks != null) {
            mPagerNavigationCallbacks.enableSwiping();
            // The animator pairs are mirrored from showBack, so the front turns in the opposite
            // direction.
            final FragmentTransaction fragmentTransaction = mChildFragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .addToBackStack(null);
            showHideFragments(fragmentTransaction);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides or shows the right fragment and only adds to
     * manager if needed.
     *
     * @param fragmentTransaction transaction to display the correct fragment
     */
    private void showHideFragments(@NonNull FragmentTransaction fragmentTransaction) {

        // Find or create the front fragment
        Fragment frontFragment = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
        // Each child is created and added only the first time. Later transactions only toggle
        // visibility, so both faces keep their views between flips.
        if (frontFragment == null) {
            frontFragment = TerminologyFrontFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset);
            fragmentTransaction.add(R.id.container, frontFragment, TAG_FRONT_FRAGMENT);
        }

        // Find or create the back fragment
        Fragment backFragment = getChildFragmentByTag(TAG_BACK_FRAGMENT);
        if (backFragment == null) {
            backFragment = TerminologyBackFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset);
            fragmentTransaction.add(R.id.container, backFragment, TAG_BACK_FRAGMENT);
        }

        // Show the correct fragment
        fragmentTransaction.show(mFlipped ? backFragment : frontFragment);
        fragmentTransaction.hide(mFlipped ? frontFragment : backFragment);
    }

    /**
     * Animates the card to display the other side using
     * specific animations for front and back.
     *
     * @param statusId used to determine if they answered correctly or incorrectly
     */
    public void flip(int statusId) {
        // From the front, flip shows the back and tracks the rationale event. From the back, it
        // shows the front when the status is unanswered or the card is not the last one. With
        // mSize 10 and mIndex 9, a tagged card stays on the back. Any status other than unanswered
        // is then saved, tracked, reported to the pager as a colour for mIndex and used to reset
        // the card.
        Debug.v("flipped: %b, status: %d", mFlipped, statusId);
        // Cancels a pending tip so it does not appear over the side being left.
        mHandler.removeCallbacks(mRunnableShowTip);
        if (mFlipped) {
            if (FlashcardStatus.getInstance(mContext).unanswered == statusId
                    || mSize != mIndex + 1) {
                showFront();
            }
            if (FlashcardStatus.getInstance(mContext).unanswered == statusId) {
                checkTerminologyReady();
            }
        } else {
            showBack();
            Analytics.trackEvent(getString(R.string.event_viewed_terminology_rationale), mAnalyticsProperties);
        }

        // Unanswered marks a flip without tagging; every other value is a tag the user chose.
        if (FlashcardStatus.getInstance(mContext).unanswered != statusId) {
            updateFlashcardStatus(statusId);
            Analytics.trackEvent(getString(R.string.event_tagged_terminology), mAnalyticsProperties);
            mPagerNavigationCallbacks.flashcardColor(mIndex, statusId);
            resetFlashcard(mContext, (FlashcardAsset) mAsset, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_terminology_container, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.text_improve_terminology).setOnClickListener(this);

        // Invert the flipped state and flip back so the correct side's
        // fragment is loaded before the user performs any action.
        mFlipped = !mFlipped;
        flip(FlashcardStatus.getInstance(mContext).unanswered);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the ready check, since the earlier checks were skipped while the fragment was
        // not resumed.
        checkTerminologyReady();

        if (mHandler != null) {
            mHandler.postDelayed(mRunnableShowTip, TIP_DELAY_SHOW_TIME);
        }
    }

    @Override
    public void onCategoryUpdated() {
        // Children created later receive mCategoryAsset through newInstance; existing ones are
        // updated below.
        com.qualadex.android.model.CategoryAsset categoryAsset = mCategoryAsset;
        if (categoryAsset != null) {
            addAnalyticsProperty(R.string.property_category_id, String.valueOf(categoryAsset.getId()));
            addAnalyticsProperty(R.string.property_category_name, String.valueOf(categoryAsset.getName()));
            updateCategoryTitle();

            final Fragment front = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
            if (front != null) {
                ((SuperFlashcardFragment) front).setCategory(mCategoryAsset);
            }

            final Fragment back = getChildFragmentByTag(TAG_BACK_FRAGMENT);
            if (back != null) {
                ((SuperFlashcardFragment) back).setCategory(mCategoryAsset);
            }

            checkTerminologyReady();
        }
    }

    @Override
    public void onFlashcardUpdated() {
        Debug.v("Updating flashcard");
        BaseAsset asset = mAsset;
        if (asset != null) {
            addAnalyticsProperty(R.string.property_asset_id, String.valueOf(asset.getId()));
            addAnalyticsProperty(R.string.property_asset_type, String.valueOf(asset.getType()));
            // The refreshed asset is pushed into any existing children, and the ready check runs
            // now that the asset id property is set.
            resetFlashcard(mContext, (FlashcardAsset) asset, false);

            final Fragment front = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
            if (front != null) {
                ((SuperFlashcardFragment) front).setQuestion((FlashcardAsset) mAsset);
            }

            final Fragment back = getChildFragmentByTag(TAG_BACK_FRAGMENT);
            if (back != null) {
                ((SuperFlashcardFragment) back).setQuestion((FlashcardAsset) mAsset);
            }

            checkTerminologyReady();
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void showTip() {
        Debug.v();

        // Only show tips while the fragment is resumed
        if (!isResumed()) {
            return;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The current side selects the preference key, the icon and the message: the tag hint for
        // the back, the tap hint for the front.
        String tag = mFlipped ? TAG_BACK_FRAGMENT : TAG_FRONT_FRAGMENT;
        int icon = mFlipped ? R.drawable.ic_tips_tag : R.drawable.ic_tips_hand_click;
        int message = mFlipped ? R.string.tips_select_a_tag_to_continue : R.string.tips_tap_to_see_the_other_side;

        // Verify the tip for this side has not been shown already
        if (preferences.getBoolean(tag, true)) {
            final Fragment fragment = getChildFragmentByTag(tag);

            if (fragment != null) {
                preferences.edit().putBoolean(tag, false).commit(); // don't show again
                showTip(fragment, icon, message);
                // The tip is removed automatically after TIP_DELAY_HIDE_TIME.
                mHandler.postDelayed(mRunnableHideTip, TIP_DELAY_HIDE_TIME);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        final int id = v.getId();
        if (id == R.id.text_improve_terminology) {
            improveThisTerminology();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void hideTip() {
        Debug.v();
        // Only the tip on the side currently shown is removed.
        hideTip(mFlipped ? TAG_BACK_FRAGMENT : TAG_FRONT_FRAGMENT);
    }

    private void hideTip(String tag) {

        // Find the target fragment
        final Fragment fragment = getChildFragmentByTag(tag);
        if (fragment == null) {
            return;
        }

        // Check if tips dialog fragment

        Fragment tipsDialogFragment = fragment.getChildFragmentManager().findFragmentById(R.id.card_view);

        if (tipsDialogFragment instanceof TipsDialog) {
            // Remove it
            fragment.getChildFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .remove(tipsDialogFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void showTip(@NonNull Fragment fragment, int iconResId, int messageResId) {
        Debug.v();
        final TipsDialog dialogFragment = TipsDialog.newInstance(iconResId, messageResId);
        // The tip goes on the child's back stack and fades in; hideTip removes it with a fade.
        fragment.getChildFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.card_view, dialogFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
