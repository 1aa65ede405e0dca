/*
 * Lets the user drag a handle vertically to resize this view between a fixed minimum height and
 * the parent's current height. Touches on the handle arrive in onTouch, which also feeds a
 * GestureDetector. On a single tap, the detector toggles between the minimum and halfway. While a
 * drag is in progress, page swiping in a ViewPagerActivity host is switched off, and it is
 * restored on release if it was on. The owner is told through ResizeNotification: onOpen or
 * onClose when a drag enters the 0% bucket, and onResize with a percentage snapped to 25 when the
 * touch ends.
 */
package com.qualadex.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.ViewPagerActivity;

public class AssetTrayResizableHolderLayout extends FrameLayout implements OnTouchListener {

    public interface ResizeNotification {
        void onClose();
        void onOpen();
        void onResize(int percentage);
    }

    /**
     * Lower height bound in pixels, read once from a dimension resource.
     */
    private final int mMinHeight;
    /**
     * Last snapped percentage seen during the current drag. -1 means none yet, so the first move
     * of each drag always counts as a change.
     */
    private int mPercentage;

    private ResizeNotification mResizeNotification;

    private GestureDetector mGestureDetector;

    /**
     * Height at touch-down, then the clamped height after each move. It is the base that the next
     * incremental dy is added to.
     */
    private int mHeight;
    private float mY;

    /**
     * Whether swiping was on at touch-down, so it is turned back on only in that case.
     */
    private boolean mIsHorizontalPageSwipingEnabled = false;

    public AssetTrayResizableHolderLayout(Context context) {
        this(context, null);
    }

    public AssetTrayResizableHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPercentage = -1;

        addView(View.inflate(context, R.layout.asset_tray_resizable_layout, null));

        View drag = findViewById(R.id.drag_handle);
        drag.setOnTouchListener(this);

        mMinHeight = getResources().getDimensionPixelSize(R.dimen.asset_tray_height_min);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent event) {
                // Runs from mGestureDetector.onTouchEvent before onTouch handles ACTION_UP, so
                // mHeight still holds the touch-down height. With min 100 and max 900, a tap at
                // 100 gives 0% and sets 500; a tap at 500 (50%) resets to 100.
                int maxHeight = getMaxHeight();
                int percentage = calculatePercentage(mHeight, mMinHeight, maxHeight);

                if (percentage == 0) {
                    setAssetTrayHeightHalfway(maxHeight);
                } else {
                    resetHeight();
                }

                return false;
            }
        });
    }

    /**
     * Clamps into [min, max]. Because max is applied first, min wins if the parent is shorter than
     * the minimum.
     */
    private int calculateHeight(int pHeight, int pMinHeight, int pMaxHeight) {
        return Math.max(Math.min(pHeight, pMaxHeight), pMinHeight);
    }

    private int calculatePercentage(float pHeight, int pMinHeight, int pMaxHeight) {
        // pHeight is a float, so the division is fractional before rounding to the nearest
        // multiple of 25. With min 100 and max 900: a height of 500 gives 0.5, then 50, then 2
        // steps, so 50. A height of 300 gives 25. An unclamped 90 gives -1.25/25, which rounds to
        // 0.
        return Math.round(100 * ((pHeight - pMinHeight) / (pMaxHeight - pMinHeight)) / 25) * 25;
    }

    private void enableHorizontalPageSwiping(boolean pIsEnabled) {
        Debug.v("enable: %b", pIsEnabled);
        Context context = getContext();
        if (context instanceof ViewPagerActivity) {
            if (pIsEnabled) {
                ((ViewPagerActivity) context).enableSwiping();
            } else {
                ((ViewPagerActivity) context).disableSwiping();
            }
        }
    }

    private int getMaxHeight() {
        // Requires the parent to be a View; it returns 0 before the parent has been laid out.
        return ((View) getParent()).getHeight();
    }

    private boolean isHorizontalPageSwipingEnabled() {
        Debug.v();
        Context context = getContext();
        if (context instanceof ViewPagerActivity) {
            return ((ViewPagerActivity) context).isSwipingEnabled();
        }
        // Outside a ViewPagerActivity, this returns false, so enableHorizontalPageSwiping is never
        // called.
        return false;
    }

    private void setAssetTrayHeight(int pHeight) {
        Debug.v();

        // getLayoutParams must be non-null, so the view has to be attached with params before any
        // resize.
        ViewGroup.LayoutParams assetTrayLayoutParams = getLayoutParams();
        assetTrayLayoutParams.height = pHeight;
        setLayoutParams(assetTrayLayoutParams);

        mHeight = pHeight;
    }

    private void setAssetTrayHeightHalfway(int pMaxHeight) {
        setAssetTrayHeight(((pMaxHeight - mMinHeight) / 2) + mMinHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();

        Debug.v();

        // The detector sees every event before the switch, so tap handling precedes the UP
        // bookkeeping.
        mGestureDetector.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Debug.v("Motion down");

                // Raw screen coordinates stay stable while the handle itself moves as the view
                // resizes.
                mY = event.getRawY();
                mHeight = getHeight();

                mIsHorizontalPageSwipingEnabled = isHorizontalPageSwipingEnabled();
                if (mIsHorizontalPageSwipingEnabled) {
                    enableHorizontalPageSwiping(false);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Debug.v("Motion move");

                float y = event.getRawY();
                // Y grows downward, so moving the finger up gives a positive dy. For example, mY
                // 800 and y 780 give dy 20, and the height grows by 20.
                int dy = (int) (mY - y);
                int height = mHeight + dy;
                int maxHeight = getMaxHeight();

                // Stored each move so that dy is incremental; mHeight is advanced by
                // setAssetTrayHeight below.
                mY = y;

                setAssetTrayHeight(calculateHeight(height, mMinHeight, maxHeight));

                // Percentage is based on the unclamped height.
                int percentage = calculatePercentage(height, mMinHeight, maxHeight);
                if (mPercentage != percentage) {
                    mPercentage = percentage;
                    // Only entering the 0% bucket notifies. Moving up or holding still (dy >= 0)
                    // reports onOpen, and moving down reports onClose.
                    if (mResizeNotification != null && percentage == 0) {
                        if (dy >= 0) {
                            mResizeNotification.onOpen();
                        } else {
                            mResizeNotification.onClose();
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Debug.v("Motion up / cancel");

                if (mResizeNotification != null) {
                    int maxHeight = getMaxHeight();

                    // Uses the clamped final height, so the result stays within 0 to 100 when max
                    // exceeds min.
                    int percentage = calculatePercentage(calculateHeight(mHeight, mMinHeight, maxHeight), mMinHeight, maxHeight);
                    mResizeNotification.onResize(percentage);
                }

                if (mIsHorizontalPageSwipingEnabled) {
                    enableHorizontalPageSwiping(true);
                }

                mPercentage = -1;

                break;
            }
        }

        // Consuming every event keeps the MOVE and UP stream coming to this listener.
        return true;
    }

    /**
     * Collapses to the minimum without notifying mResizeNotification.
     */
    public void resetHeight() {
        Debug.v();

        setAssetTrayHeight(mMinHeight);
    }

    /**
     * Passing null stops all resize notifications.
     */
    public void setOnResizeNotification(@Nullable ResizeNotification pResizeNotification) {
        mResizeNotification = pResizeNotification;
    }
}
