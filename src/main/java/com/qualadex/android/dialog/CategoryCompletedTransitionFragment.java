/*
 * Plays a timed full-screen animation announcing a finished category, then tells its host to
 * dismiss it. newInstance puts the category name in the fragment arguments, onCreate reads it back
 * and picks the window style, and onViewCreated finds the views and starts the animations. The
 * animations are child sets launched together, so each one's place on the timeline comes only from
 * its start delay and duration. The view fields set in onViewCreated are read later by the update
 * listeners as frames run. When the main set ends or is cancelled, completed() calls
 * notifyHostOfDismissal.
 */
package com.qualadex.android.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.util.ArrayList;

public class CategoryCompletedTransitionFragment extends BaseDialogFragment {
    /**
     * Bundle key that carries the category name from newInstance to onCreate.
     */
    private static final String ARGS_CATEGORY_NAME = "args_category_name";

    private String mCategoryName;
    private View mCategoryImageView;
    private View mBgWhiteView;
    private View mBgBlueView;
    private TextView mCategoryNameView;
    private View mCategoryCompletedView;

    /**
     * The name goes through the arguments Bundle rather than a field, so it is read back in
     * onCreate, including when the framework re-creates the fragment from its arguments.
     */
    public static CategoryCompletedTransitionFragment newInstance(@NonNull String categoryName) {
        Debug.v();

        CategoryCompletedTransitionFragment fragment = new CategoryCompletedTransitionFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_CATEGORY_NAME, categoryName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle args = getArguments();
        // With no arguments, mCategoryName stays null and is passed to setText as it is.
        if (args != null) {
            mCategoryName = args.getString(ARGS_CATEGORY_NAME);
        }

        // STYLE_NO_INPUT keeps the dialog window from taking touch or focus, so the user cannot
        // interrupt the sequence.
        setStyle(STYLE_NO_INPUT, android.R.style.Theme_DeviceDefault_Wallpaper_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        return inflater.inflate(R.layout.fragment_category_completed_transition, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        // Views
        mBgWhiteView = view.findViewById(R.id.bg_white);
        mBgBlueView = view.findViewById(R.id.bg_blue);
        mCategoryNameView = view.findViewById(R.id.category_name);
        mCategoryNameView.setText(mCategoryName);
        mCategoryImageView = view.findViewById(R.id.category_image);
        // The animated checkmark is set as the background, because the listener below casts
        // getBackground() to AnimationDrawable and starts it there.
        mCategoryImageView.setBackgroundResource(R.drawable.ic_checkmark_animated);
        mCategoryCompletedView = view.findViewById(R.id.category_complete);

        // Animate
        Activity activity = getActivity();
        // Without an activity the views are filled in, but no animation runs and completed() is
        // never reached, so the host gets no dismissal call.
        if (activity == null) {
            return;
        }

        int startingValue = 0;
        int endingValue;
        Rect rect = new Rect();
        Window window = activity.getWindow();
        // The visible display frame is the window area not covered by system bars. Its height is
        // the end size for both backgrounds.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The toolbar height is used only for the end value of the blue margin further down.
        int toolbarTopMargin = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        endingValue = rect.height();
        Debug.v("screenHeight: %d, toolbarHeight: %d", rect.height(), toolbarTopMargin);

        // Animation Set
        AnimatorSet mainAnimatorSet = new AnimatorSet();

        // Animations List
        ArrayList<Animator> animators = new ArrayList<>();

        // White BG Height Animation
        AnimatorSet bgHeightAnimatorSet = new AnimatorSet();
        bgHeightAnimatorSet.setDuration(500);
        bgHeightAnimatorSet.setStartDelay(0);
        bgHeightAnimatorSet.setInterpolator(new DecelerateInterpolator());

        // Animates the white background's height from 0 to the frame height over 500 ms. Editing
        // LayoutParams alone does not re-measure the view, so each frame calls requestLayout.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(startingValue, endingValue);
        heightAnimator.addUpdateListener(valueAnimator -> {
            ViewGroup.LayoutParams layoutParams = mBgWhiteView.getLayoutParams();
            layoutParams.height = (int) heightAnimator.getAnimatedValue();
            mBgWhiteView.requestLayout();
        });
        bgHeightAnimatorSet.play(heightAnimator);
        animators.add(bgHeightAnimatorSet);

        // Category Name Alpha Animation
        AnimatorSet categoryNameAnimatorSet = new AnimatorSet();
        // The name fades in from 350 to 700 ms, while the white background is still growing.
        categoryNameAnimatorSet.setDuration(350);
        categoryNameAnimatorSet.setStartDelay(350);

        Animator categoryNameAlphaAnimator = ObjectAnimator.ofFloat(mCategoryNameView, "alpha", 0f, 1f);
        categoryNameAnimatorSet.play(categoryNameAlphaAnimator);
        animators.add(categoryNameAnimatorSet);

        // Completed Text Alpha & Margin Animation
        AnimatorSet completedTextAnimatorSet = new AnimatorSet();
        completedTextAnimatorSet.setDuration(350);
        completedTextAnimatorSet.setStartDelay(500);
        completedTextAnimatorSet.setInterpolator(new DecelerateInterpolator());

        // Completed Text Alpha Animation
        Animator completedAlphaAnimator = ObjectAnimator.ofFloat(mCategoryCompletedView, "alpha", 0f, 1f);

        // Completed Text Margin Animation
        int topMargin = getResources().getDimensionPixelSize(R.dimen.margin_32);
        // Moves the top margin from margin_32 to 0 while the text fades in, so the text slides up
        // into place between 500 and 850 ms.
        ValueAnimator completedTextMarginAnimator = ValueAnimator.ofInt(topMargin, 0);
        completedTextMarginAnimator.addUpdateListener(valueAnimator -> {
            // The cast needs mCategoryCompletedView's parent to be a ConstraintLayout, or the
            // first frame throws ClassCastException.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mCategoryCompletedView.getLayoutParams();
            layoutParams.topMargin = (int) completedTextMarginAnimator.getAnimatedValue();
            mCategoryCompletedView.requestLayout();
        });
        completedTextAnimatorSet.playTogether(completedAlphaAnimator, completedTextMarginAnimator);
        animators.add(completedTextAnimatorSet);

        // Image Alpha Animation
        AnimatorSet imageAnimatorSet = new AnimatorSet();
        imageAnimatorSet.setDuration(350);
        imageAnimatorSet.setStartDelay(500);

        Animator alphaAnimator = ObjectAnimator.ofFloat(mCategoryImageView, "alpha", 0f, 1f);
        // The checkmark frame animation starts only after the image has fully faded in, at about
        // 850 ms.
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                Debug.v();

                AnimationDrawable animationDrawable = (AnimationDrawable) mCategoryImageView.getBackground();
                if (animationDrawable != null) {
                    animationDrawable.start();
                }
            }
        });
        imageAnimatorSet.play(alphaAnimator);
        animators.add(imageAnimatorSet);

        // Delay Exit
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        // From 2900 to 3050 ms the name, the completed text and the image fade out together.
        exitAnimatorSet.setDuration(150);
        exitAnimatorSet.setStartDelay(2900);

        ObjectAnimator contentAlphaAnimator = ObjectAnimator.ofFloat(mCategoryCompletedView, "alpha", 1f, 0f);
        ObjectAnimator titleAlphaAnimator = ObjectAnimator.ofFloat(mCategoryNameView, "alpha", 1f, 0f);
        ObjectAnimator imageAlphaAnimator = ObjectAnimator.ofFloat(mCategoryImageView, "alpha", 1f, 0f);
        exitAnimatorSet.playTogether(contentAlphaAnimator, titleAlphaAnimator, imageAlphaAnimator);

        animators.add(exitAnimatorSet);

        // Blue BG Height Animation
        AnimatorSet bluebgHeightAnimatorSet = new AnimatorSet();
        // The blue background grows from 0 to the frame height between 2800 and 3400 ms, covering
        // the screen just as the foreground fades.
        bluebgHeightAnimatorSet.setDuration(600);
        bluebgHeightAnimatorSet.setStartDelay(2800);
        bluebgHeightAnimatorSet.setInterpolator(new DecelerateInterpolator());

        ValueAnimator blueBGHeightAnimator = ValueAnimator.ofInt(startingValue, endingValue);
        blueBGHeightAnimator.addUpdateListener(valueAnimator -> {
            ViewGroup.LayoutParams layoutParams = mBgBlueView.getLayoutParams();
            layoutParams.height = (int) blueBGHeightAnimator.getAnimatedValue();
            mBgBlueView.requestLayout();
        });
        bluebgHeightAnimatorSet.play(blueBGHeightAnimator);
        animators.add(bluebgHeightAnimatorSet);

        // Blue BG Margin Animation
        AnimatorSet blueBGMarginAnimatorSet = new AnimatorSet();
        blueBGMarginAnimatorSet.setDuration(600);
        blueBGMarginAnimatorSet.setStartDelay(3400);
        blueBGMarginAnimatorSet.setInterpolator(new DecelerateInterpolator());

        // endingValue is reused here. For example, a 2000 px frame and a 168 px toolbar give a
        // bottom margin that grows to 1832 px, which pulls the blue view's bottom edge up from
        // 3400 to 4000 ms.
        endingValue = rect.height() - toolbarTopMargin;
        ValueAnimator blueBGMarginAnimator = ValueAnimator.ofInt(startingValue, endingValue);
        blueBGMarginAnimator.addUpdateListener(valueAnimator -> {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBgBlueView.getLayoutParams();
            layoutParams.bottomMargin = (int) blueBGMarginAnimator.getAnimatedValue();
            mBgBlueView.requestLayout();
        });
        blueBGMarginAnimatorSet.play(blueBGMarginAnimator);
        animators.add(blueBGMarginAnimatorSet);

        // Animate
        mainAnimatorSet.playTogether(animators);
        // Both callbacks lead to completed(), so the host is notified whether the sequence runs to
        // the end or is cancelled.
        mainAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                Debug.v();

                completed();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Debug.v();

                completed();
            }
        });
        mainAnimatorSet.start();

        // Animate Fade Out
        AnimatorSet fadeOutSet = new AnimatorSet();
        fadeOutSet.setDuration(400);
        fadeOutSet.setStartDelay(4100);

        Animator fadeOutAnimator = ObjectAnimator.ofFloat(mBgBlueView, "alpha", 1f, 0f);
        fadeOutSet.play(fadeOutAnimator);
        fadeOutSet.start();
    }

    /**
     * Called from the main set's listener. It only forwards to notifyHostOfDismissal, which
     * BaseDialogFragment provides.
     */
    private void completed() {
        Debug.v();

        notifyHostOfDismissal();
    }
}
