/*
 * Shows the possibility-of-passing card: a gauge drawn by PossibilityOfPassingDrawable, a title, a
 * subtitle or segment details, a last-update line and an offline indicator. init inflates the
 * layout and hides both the card and the indicator until setData runs. setData switches on
 * data.type: DEFAULT and any unknown type hide the card. PREPARING shows a percentage gauge with a
 * fixed subtitle. READY and PROGRESS show the segmented gauge with details and the last update,
 * and record a checklist action. Segment is the parcelable range type the drawable reads.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.annotations.Expose;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class PossibilityOfPassingView extends FrameLayout
{
    private ImageView mImageGageView;
    private TextView mSegmentInfo;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mLastUpdateView;
    private View mOfflineIndicator;

    public static class Segment implements Parcelable
    {
        @Expose
        public int start;
        @Expose
        public int end;
        @Expose
        public String description;

        public Segment(int start, int end, String description)
        {
            this.start = start;
            this.end = end;
            this.description = description;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The write order (start, end, description) must match the read order in the Parcel
            // constructor below, or the fields are restored into the wrong slots.
            dest.writeInt(start);
            dest.writeInt(end);
            dest.writeString(description);
        }

        /**
         * All three fields take part, and description is compared null-safely. hashCode uses the
         * same fields, so equal segments hash alike.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Segment segment = (Segment) o;
            return start == segment.start &&
                    end == segment.end &&
                    Objects.equals(description, segment.description);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(start, end, description);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild segments, and arrays of them, from a
         * Parcel.
         */
        public static final Parcelable.Creator<Segment> CREATOR = new Parcelable.Creator<Segment>() {
            @Override
            public Segment createFromParcel(Parcel parcel) {
                return new Segment(parcel);
            }
            @Override
            public Segment[] newArray(int size) {
                return new Segment[size];
            }
        };

        public Segment(Parcel in) {
            start = in.readInt();
            end = in.readInt();
            description = in.readString();
        }
    }

    @IntDef({DisplayType.DEFAULT , DisplayType.PREPARING, DisplayType.READY, DisplayType.PROGRESS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayType {
        int DEFAULT = 0;
        int PREPARING = 1;
        int READY = 2;
        int PROGRESS = 3;
    }

    public PossibilityOfPassingView(Context context)
    {
        super(context);
        Debug.v();
        init(context);
    }

    public PossibilityOfPassingView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        Debug.v();
        init(context);
    }

    public PossibilityOfPassingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Debug.v();
        init(context);
    }

    private void init(@NonNull Context context)
    {
        Debug.v();
        // With attachToRoot true, the layout's children are added to this view, so the lookups
        // below search this view directly.
        LayoutInflater.from(context).inflate(R.layout.possibility_of_passing_view, this, true);

        mImageGageView = findViewById(R.id.pop_gage_image);
        mSegmentInfo = findViewById(R.id.pop_segment_info);
        mTitleView = findViewById(R.id.pop_title);
        mSubtitleView = findViewById(R.id.pop_subtitle);
        mLastUpdateView = findViewById(R.id.pop_last_update);
        mOfflineIndicator = findViewById(R.id.pop_offline_indicator);

        mOfflineIndicator.setVisibility(View.GONE);
        // The card stays hidden until setData receives a type that shows it.
        setVisibility(View.GONE);
    }

    /**
     * The dialog is shown on the activity from Utils.getActivity, which is cast to
     * FragmentActivity, so the host must be one or the cast throws.
     */
    private void displayOfflineDialog(@NonNull Context context)
    {
        Debug.v();
        (new CustomDialogFragment.Builder(context))
                .setIcon(R.drawable.ic_alert_triangle)
                .setIconHeight(R.dimen.dialog_ic_alert_triangle_height)
                .setTitle(R.string.pop_internet_access_needed_title)
                .setSubTitle(R.string.pop_internet_access_needed_subtitle)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show((FragmentActivity) Utils.getActivity(context));
    }

    public void setData(@NonNull PossibilityOfPassingViewModel.Data data)
    {
        Debug.v("data: %s", data);
        final Context context = getContext();

        switch (data.type) {
            case DisplayType.DEFAULT:
                setVisibility(View.GONE);
                break;
            case DisplayType.PREPARING:
                setVisibility(View.VISIBLE);

                mImageGageView.setVisibility(View.VISIBLE);
                // PREPARING passes null segments, so the drawable falls back to its single
                // full-width track with a progress arc.
                mImageGageView.setImageDrawable(new PossibilityOfPassingDrawable(context,
                        PossibilityOfPassingDrawable.GageType.PERCENTAGE, data.percentage, null));

                mSegmentInfo.setVisibility(View.GONE);

                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(data.title);

                mSubtitleView.setVisibility(View.VISIBLE);
                mSubtitleView.setText(R.string.questions_to_go_before_we_calculate_your_odds);

                mLastUpdateView.setVisibility(View.GONE);
                break;
            case DisplayType.READY:
            case DisplayType.PROGRESS:
                setVisibility(View.VISIBLE);

                mImageGageView.setVisibility(View.VISIBLE);
                // A missing state also yields null segments, which the drawable replaces with one
                // 0–100 segment.
                mImageGageView.setImageDrawable(new PossibilityOfPassingDrawable(context,
                        PossibilityOfPassingDrawable.GageType.SEGMENTS, data.percentage,
                        data.possibilityOfPassingState != null ? data.possibilityOfPassingState.getSegments() : null));

                mSegmentInfo.setVisibility(View.VISIBLE);
                mSegmentInfo.setText(data.detailInfo);

                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(data.title);

                mSubtitleView.setVisibility(View.GONE);

                mLastUpdateView.setVisibility(View.VISIBLE);
                mLastUpdateView.setText(data.lastUpdated);

                // The action is reported on every READY or PROGRESS update, not just the first.
                ChecklistHelper.completedChecklistAction(context, "Review Possibility of Passing");
                break;
            default:
                setVisibility(View.GONE);
                break;
        }

        // This runs for every type, including DEFAULT, even when the card is hidden. Each call
        // replaces the click listener with one that captures this call's context.
        mOfflineIndicator.setVisibility(data.successful ? View.GONE : View.VISIBLE);
        mOfflineIndicator.setOnClickListener(v -> {
            Debug.v();
            displayOfflineDialog(context);
        });
    }
}
