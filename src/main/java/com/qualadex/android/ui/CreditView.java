package com.qualadex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.util.ArrayList;

public class CreditView extends FrameLayout {
    private View mCreditHolderView;
    private ProgressRing mCreditRingView;
    private TextView mCreditNumberView;
    private View mCreditHalfwayBgView;
    private View mCreditHalfwayTextView;

    private final AnimatorSet mAnimatorRootSet = new AnimatorSet();

    public CreditView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CreditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CreditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Inflate the view.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so the root can be added explicitly below; the child lookups
        // run on the inflated view before it is added.
        View v = inflater.inflate(R.layout.credit_view, this, false);

        // Save needed views.
        mCreditHolderView = v.findViewById(R.id.credit_holder);
        mCreditRingView = v.findViewById(R.id.credit_ring);
        mCreditNumberView = v.findViewById(R.id.credit_number);
        mCreditHalfwayBgView = v.findViewById(R.id.credit_halfway_bg);
        mCreditHalfwayTextView = v.findViewById(R.id.credit_halfway_text);

        // Add view to us.
        addView(v);
    }

    /**
     * Shows the halfway badge: fade in and widen, pause, then narrow and fade out. Calling again
     * restarts from the hidden state.
     */
    public void playHalfway() {
        Debug.v();

        // Cancel any current animations.
        mAnimatorRootSet.cancel();

        // Gather animation values.
        int shownWidthPx = getResources().getDimensionPixelSize(R.dimen.credit_halfway_size);
        int hiddenWidthPx = getResources().getDimensionPixelSize(R.dimen.credit_progress_size);

        // Setup the layout.
        mCreditHalfwayBgView.setAlpha(0.0f);
        // Starts at the progress ring's size so the open animation grows from it rather than from
        // the layout's own width.
        mCreditHalfwayBgView.getLayoutParams().width = hiddenWidthPx;
        mCreditHalfwayBgView.requestLayout(); // Force the layout so we don't see it jump in the rendering before the animation starts.
        mCreditHalfwayTextView.setAlpha(0.0f);

        // An array to hold the animators.
        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        ArrayList<Animator> animatorListTmp;

        // Stage 1: Fade In and Open.

        // Create the bg's fade in animator.
        AnimatorSet bgFadeIn = new AnimatorSet();
        bgFadeIn.setDuration(400);
        bgFadeIn.setStartDelay(1500);
        bgFadeIn.play(ObjectAnimator.ofFloat(mCreditHalfwayBgView, "alpha", 0.0f, 1.0f));

        // Create the bg's open animator.
        AnimatorSet bgOpen = new AnimatorSet();
        bgOpen.setDuration(400);
        // Starts 150 ms after the fade in, so the background is already partly visible before it
        // widens; both run 400 ms, ending at 1900 and 2050 ms into stage 1.
        bgOpen.setStartDelay(1650);
        bgOpen.setInterpolator(new DecelerateInterpolator());

        int[] widthExpandInts = new int[2];
        widthExpandInts[0] = hiddenWidthPx;
        widthExpandInts[1] = shownWidthPx;
        ValueAnimator widthExpandAnimator = ValueAnimator.ofInt(widthExpandInts);
        // Width is not an animatable property, so each frame writes the layout params and requests
        // layout; without requestLayout the new width would not be applied.
        widthExpandAnimator.addUpdateListener((ValueAnimator animation) -> {
            mCreditHalfwayBgView.getLayoutParams().width = (int) widthExpandAnimator.getAnimatedValue();
            mCreditHalfwayBgView.requestLayout();
        });

        bgOpen.play(widthExpandAnimator);

        // Create the text fade in animator.
        AnimatorSet textFadeIn = new AnimatorSet();
        textFadeIn.setDuration(400);
        textFadeIn.setStartDelay(1500);
        textFadeIn.play(ObjectAnimator.ofFloat(mCreditHalfwayTextView, "alpha", 0.0f, 1.0f));

        // Create a tmp array list of the animators.
        animatorListTmp = new ArrayList<Animator>();
        animatorListTmp.add(bgFadeIn);
        animatorListTmp.add(bgOpen);
        animatorListTmp.add(textFadeIn);

        // Create the stage's final animator set.
        AnimatorSet stage1 = new AnimatorSet();
        stage1.playTogether(animatorListTmp);

        // Add the final animator to the main list.
        animatorList.add(stage1);

        // Stage 2: Fade Out and Close.

        // Create the text fade out animator.
        AnimatorSet textFadeOut = new AnimatorSet();
        textFadeOut.setDuration(400);
        // Stage 2 begins only after stage 1 ends (about 2050 ms), so this 2000 ms delay holds the
        // fully shown state for two seconds before the text fades.
        textFadeOut.setStartDelay(2000);
        textFadeOut.play(ObjectAnimator.ofFloat(mCreditHalfwayTextView, "alpha", 1.0f, 0.0f));

        // Create the bg's close animator.
        AnimatorSet bgClose = new AnimatorSet();
        bgClose.setDuration(400);
        bgClose.setStartDelay(2000);
        bgClose.setInterpolator(new DecelerateInterpolator());

        int[] widthCollapseInts = new int[2];
        widthCollapseInts[0] = shownWidthPx;
        widthCollapseInts[1] = hiddenWidthPx;
        ValueAnimator widthCollapseAnimator = ValueAnimator.ofInt(widthCollapseInts);
        widthCollapseAnimator.addUpdateListener((ValueAnimator animation) -> {
            mCreditHalfwayBgView.getLayoutParams().width = (int) widthCollapseAnimator.getAnimatedValue();
            mCreditHalfwayBgView.requestLayout();
        });

        bgClose.play(widthCollapseAnimator);

        // Create the bg's fade out animator.
        AnimatorSet bgFadeOut = new AnimatorSet();
        bgFadeOut.setDuration(400);
        // Fades 150 ms after the close starts, so the background shrinks back toward the progress
        // size while still visible and only then disappears.
        bgFadeOut.setStartDelay(2150);
        bgFadeOut.play(ObjectAnimator.ofFloat(mCreditHalfwayBgView, "alpha", 1.0f, 0.0f));

        // Create a tmp array list of the animators.
        animatorListTmp = new ArrayList<Animator>();
        animatorListTmp.add(textFadeOut);
        animatorListTmp.add(bgClose);
        animatorListTmp.add(bgFadeOut);

        // Create the stage's final animator set.
        AnimatorSet stage2 = new AnimatorSet();
        stage2.playTogether(animatorListTmp);

        // Add the final animator to the main list.
        animatorList.add(stage2);

        // Create the final animator set.
        mAnimatorRootSet.playSequentially(animatorList);

        // Start the animators!
        mAnimatorRootSet.start();
    }

    public void setCreditProgress(float progress, String creditNumber) {
        Debug.v();
        // The false flag is passed straight to the ring; whether it means no animation is decided
        // by ProgressRing.
        mCreditRingView.setProgress(progress, false);
        mCreditNumberView.setText(creditNumber);
    }

    public void setCreditProgressVisibility(boolean isVisible) {
        Debug.v();
        // GONE rather than INVISIBLE, so the holder takes no space in the layout while hidden.
        mCreditHolderView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
