/*
 * Lets the user drag this layout's content vertically and then either fling it off screen or let
 * it spring back. Children get touches until a move arrives, when onInterceptTouchEvent takes the
 * gesture. From then on, onTouch feeds each event to a GestureDetector and, unless that reports a
 * handled fling, scrolls by the finger's movement or settles the content on release. Both paths
 * use the thresholds that onMeasure derives from the height, and each scroll change reports the
 * drag fraction to the listener.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class FlingableContainer extends FrameLayout implements View.OnTouchListener {

    /**
     * Pointer whose Y drives the drag; set on ACTION_DOWN and handed over on ACTION_POINTER_UP.
     */
    private int mActivePointerId;
    /**
     * Y of the last handled event, so each move scrolls only by the change since then.
     */
    private float mPreviousY;

    private FlingDragListener mFlingDragListener;
    private GestureDetector mGestureDetector;
    /**
     * Absolute scrollY that a release or fling must pass before the content is thrown out.
     */
    private int mFlingStartThreshold;
    /**
     * Distance, of either sign, that the fling-out animates to, and the divisor of the reported
     * fraction; 1.25 times the height, so the content ends past the edge.
     */
    private int mFlingEndPosition;

    public FlingableContainer(@NonNull Context context) {
        this(context, null);
    }

    public FlingableContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlingableContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // As touch listener, onTouch sees events before onTouchEvent would, and its true return
        // keeps the gesture here.
        setOnTouchListener(this);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                // A true result makes GestureDetector.onTouchEvent return true, so onTouch skips
                // its ACTION_UP branch and starts no second animation.
                return onFlingEvent(velocityY);
            }
        });
    }

    private void onFlingDragUpdate() {
        if (mFlingDragListener != null) {
            // Example: a 1000 px height gives an end of 1250, so scrollY -625 reports 0.5.
            mFlingDragListener.onFlingDragUpdate(Math.abs((float) getScrollY() / mFlingEndPosition));
        }
    }

    private boolean onFlingEvent(float velocityY) {
        // Same test as ACTION_UP in onTouch, so slow releases and flings decide alike; with no
        // listener nothing flings out.
        if (mFlingDragListener != null && Math.abs(getScrollY()) > mFlingStartThreshold) {
            // Negated because dragging up gives a negative velocityY but raises scrollY.
            startFlingOutAnimation((int) -velocityY);
            return true;
        }
        return false;
    }

    private void startFlingOutAnimation(int startVelocity) {
        // The side follows the current scroll sign, not the fling direction.
        float finalPosition = getScrollY() > 0 ? mFlingEndPosition : -mFlingEndPosition;

        SpringAnimation animation = new SpringAnimation(this, DynamicAnimation.SCROLL_Y, finalPosition)
                .setStartVelocity(startVelocity)
                .addUpdateListener((animation1, value, velocity) -> {
                    onFlingDragUpdate();
                })
                .addEndListener((animation1, canceled, value, velocity) -> {
                    // The end listener also runs when the spring is canceled.
                    if (mFlingDragListener != null) {
                        mFlingDragListener.onFlingEnd();
                    }
                });
        animation.getSpring()
                .setStiffness(SpringForce.STIFFNESS_LOW)
                .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
        animation.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Recorded on every intercepted event, so the first move handled in onTouch measures from
        // the last point the children saw.
        mPreviousY = ev.getY();

        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mActivePointerId = ev.getPointerId(0);
        }

        // Down and up stay with children; only a move is taken, and later events go to onTouch.
        return action == MotionEvent.ACTION_MOVE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int containerHeight = getMeasuredHeight();
        // Example: height 1000 gives threshold 200 and end position 1250.
        mFlingStartThreshold = containerHeight / 5;
        mFlingEndPosition = 5 * containerHeight / 4;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!mGestureDetector.onTouchEvent(event)) {
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // -1 when the tracked pointer is absent; the first pointer's Y is used
                    // instead.
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    float y;
                    if (pointerIndex != -1) {
                        y = event.getY(pointerIndex);
                    } else {
                        y = event.getY();
                    }
                    // Moving the finger down makes the difference negative, lowering scrollY so
                    // the content follows the finger.
                    scrollBy(0, (int) (mPreviousY - y));
                    onFlingDragUpdate();
                    mPreviousY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    // A release past the threshold without a fling still flies out, at zero start
                    // velocity.
                    if (mFlingDragListener != null && Math.abs(getScrollY()) > mFlingStartThreshold) {
                        startFlingOutAnimation(0);
                    } else {
                        if (getScrollY() != 0) {
                            // Returns to zero, still reporting the shrinking fraction; onFlingEnd
                            // is not called on this path.
                            SpringAnimation animation = new SpringAnimation(this, DynamicAnimation.SCROLL_Y, 0f)
                                    .addUpdateListener((animation1, value, velocity) -> {
                                        onFlingDragUpdate();
                                    });
                            animation.getSpring()
                                    .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                            animation.start();
                        }

                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    final int actionIndex = event.getActionIndex();
                    final int pointerId = event.getPointerId(actionIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = actionIndex == 0 ? 1 : 0;
                        // Of two pointers, the other index remains; taking its Y keeps the next
                        // move from jumping.
                        mActivePointerId = event.getPointerId(newPointerIndex);
                        mPreviousY = event.getY(newPointerIndex);
                    }
                    break;
            }
        }

        return true;
    }

    public void setFlingDragListener(FlingDragListener flingDragListener) {
        mFlingDragListener = flingDragListener;
    }

    public interface FlingDragListener {
        void onFlingDragUpdate(@FloatRange(from = 0, to = 1) float scrollPercent);

        void onFlingEnd();
    }
}
