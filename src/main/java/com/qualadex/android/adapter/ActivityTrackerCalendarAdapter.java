/*
 * Feeds a RecyclerView with a run of days, newest first. Each day is marked when questions were
 * answered on it and when it is the selected day. The constructor builds two weeks ending on this
 * week's Sunday and selects today, and loadPreviousWeek appends older days. Nothing is shown until
 * updateCalendar supplies counts keyed by formatted date, since binding reads that map. Selection
 * changes flow through setSelectedDatePosition, which refreshes the changed rows and reports the
 * chosen timestamp to the callback.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ActivityTrackerCalendarAdapter extends RecyclerView.Adapter<ActivityTrackerCalendarAdapter.DateHolder> {

    /**
     * Days in descending time order: index 0 is the latest date and higher indices are earlier
     * days.
     */
    private final ArrayList<DateViewModel> mDateViewModels = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;
    /**
     * Answered-question counts keyed by the QuestionsAnsweredCountState date string; null until
     * updateCalendar runs.
     */
    private HashMap<String, Integer> mQuestionAnsweredCounts;
    private SelectionUpdatedCallback mSelectionUpdatedCallback;

    private final Context mContext;
    /**
     * Number of days that share the parent width, and the number of days appended by each
     * loadPreviousWeek call.
     */
    private final int mCalendarDateGroupSize;

    @ColorInt
    private final int mDailyStudyGoalCompleteTextColor;
    @ColorInt
    private final int mDailyStudyGoalIncompleteTextColor;

    public ActivityTrackerCalendarAdapter(@NonNull Context context, int calendarDateGroupSize) {

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mCalendarDateGroupSize = calendarDateGroupSize;

        // Start from the Sunday that ends the current week
        Calendar lastSunday = Calendar.getInstance();
        // With weeks starting on Monday, setting Sunday moves to the Sunday that closes this week.
        // The extra day makes that Sunday the first entry, because addPreviousXDaysTimestamps
        // subtracts a day before each add.
        lastSunday.setFirstDayOfWeek(Calendar.MONDAY);
        lastSunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        lastSunday.add(Calendar.DAY_OF_MONTH, 1);
        addPreviousXDaysTimestamps(lastSunday.getTimeInMillis(), 14);

        // Runs before any callback can be set, so this first selection only marks the row.
        setSelectedDatePosition(getTodayPosition());

        mDailyStudyGoalCompleteTextColor = ContextCompat.getColor(mContext, R.color.white);
        mDailyStudyGoalIncompleteTextColor = ContextCompat.getColor(mContext, R.color.black);
    }

    @Override
    public int getItemCount() {
        // Reports no rows until counts arrive, since bind looks up every date in the count map.
        return mQuestionAnsweredCounts != null ? mDateViewModels.size() : 0;
    }

    public void loadPreviousWeek() {
        // Needs a non-empty list, which the constructor's fourteen days provide. Example: with 14
        // days and a group size of 7, days at indices 14 to 20 are added and that range is
        // notified.
        final int currentOffset = mDateViewModels.size();
        final DateViewModel lastDate = mDateViewModels.get(currentOffset - 1);
        addPreviousXDaysTimestamps(lastDate.dateTimestamp, mCalendarDateGroupSize);
        notifyItemRangeInserted(currentOffset, mCalendarDateGroupSize);
    }

    public void resetCalendar() {
        setSelectedDatePosition(getTodayPosition());
    }

    public void setSelectionUpdatedCallback(@NonNull SelectionUpdatedCallback selectionUpdatedCallback) {
        mSelectionUpdatedCallback = selectionUpdatedCallback;
    }

    private void addPreviousXDaysTimestamps(long fromTimestamp, int previousDays) {
        for (int i = 0; i < previousDays; i++) {
            // Subtracts one day before each add, so the start timestamp itself is never listed.
            // From a Monday start, three steps add Sunday, Saturday and Friday at the same clock
            // time.
            mDateViewModels.add(new DateViewModel(fromTimestamp -= 24 * 60 * 60 * DateUtils.SECOND_IN_MILLIS));
        }
    }

    /**
     * Returns -1 when no listed day is today.
     */
    private int getTodayPosition() {
        // mDateViewModels is in descending order
        final int size = mDateViewModels.size();
        for (int i = 0; i < size; i++) {
            final DateViewModel dateViewModel = mDateViewModels.get(i);
            if (DateUtils.isToday(dateViewModel.dateTimestamp)) {
                return i;
            }
        }
        return -1;
    }

    private void setSelectedDatePosition(int position) {
        // mDateViewModels is in descending order
        final int size = mDateViewModels.size();
        for (int i = 0; i < size; i++) {

            DateViewModel dateViewModel = mDateViewModels.get(i);
            // Only the chosen row and a previously selected row are notified; a position of -1
            // clears every selection without reporting anything.
            if (i == position) {
                dateViewModel.isSelected = true;
                notifyItemChanged(i);
                if (mSelectionUpdatedCallback != null) {
                    mSelectionUpdatedCallback.updatedSelectionTimestamp(dateViewModel.dateTimestamp);
                }
            } else {
                if (dateViewModel.isSelected) {
                    dateViewModel.isSelected = false;
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void updateCalendar(@NonNull HashMap<String, Integer> questionAnsweredCountMap) {
        mQuestionAnsweredCounts = questionAnsweredCountMap;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DateHolder holder, int position) {
        holder.bind();
    }

    @Override
    @NonNull
    public DateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DateHolder(mLayoutInflater.inflate(R.layout.today_calendar_date, parent, false), parent);
    }

    public class DateHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final TextView dayOfWeek;
        private final TextView date;
        private final View selectedIndicator;

        public DateHolder(View view, ViewGroup parent) {
            super(view);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Each cell takes an equal share of the parent width; a 700-pixel parent with a group
            // size of 7 gives 100-pixel cells.
            layoutParams.width = parent.getWidth() / mCalendarDateGroupSize;
            dayOfWeek = view.findViewById(R.id.day_of_week);
            date = view.findViewById(R.id.date);
            selectedIndicator = view.findViewById(R.id.selected_indicator);
        }

        @Override
        public void bind() {
            final int position = getBindingAdapterPosition();
            final DateViewModel dateViewModel = mDateViewModels.get(position);

            final String dateField = QuestionsAnsweredCountState.getFormattedDate(dateViewModel.dateTimestamp);
            Integer numberOfQuestionsAnswered = mQuestionAnsweredCounts.get(dateField);

            // Keeps the first letter of the short day name, so Monday shows as M.
            dayOfWeek.setText(DateFormatUtils.format(dateViewModel.dateTimestamp, "E").substring(0, 1));
            date.setText(DateFormatUtils.format(dateViewModel.dateTimestamp, "d"));

            if (dateViewModel.isSelected) {
                date.setTypeface(date.getTypeface(), Typeface.BOLD);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                date.setTypeface(date.getTypeface(), Typeface.NORMAL);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }

            // Any day with at least one answered question gets bold white text on the positive
            // circle, on top of the selection styling.
            if (numberOfQuestionsAnswered != null && numberOfQuestionsAnswered > 0) {
                // studyGoalWasMetForDate
                date.setTypeface(date.getTypeface(), Typeface.BOLD);
                date.setTextColor(mDailyStudyGoalCompleteTextColor);
                date.setBackgroundResource(R.drawable.bg_positive_circle);
            } else {
                date.setTextColor(mDailyStudyGoalIncompleteTextColor);
                date.setBackgroundResource(0);
            }
            // Lower positions are later dates, so days after today are disabled and dimmed.
            if (position < getTodayPosition()) {
                itemView.setEnabled(false);
                date.setAlpha(.4f);
            } else {
                itemView.setEnabled(true);
                date.setAlpha(1f);
            }

            // position and dateField are captured at bind time and used when the row is clicked.
            itemView.setOnClickListener(v -> {
                setSelectedDatePosition(position);
                if (mSelectionUpdatedCallback != null) {
                    mSelectionUpdatedCallback.updatedSelectionTimestamp(dateViewModel.dateTimestamp);
                }

                final HashMap<String, String> properties = new HashMap<>();
                // Days from today is position minus today's position, so past days give positive
                // values: position 9 with today at 4 records "5".
                properties.put(mContext.getString(R.string.property_days_from_current_date), String.valueOf(position - getTodayPosition()));
                properties.put(mContext.getString(R.string.property_date_viewed), dateField);
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_progress_in_today_widget), properties);
            });
        }
    }

    public static class DateViewModel {

        /**
         * Millisecond timestamp of the day, carrying the clock time at which the strip was built.
         */
        long dateTimestamp;
        boolean isSelected;

        public DateViewModel(long dateTimestamp) {
            this.dateTimestamp = dateTimestamp;
        }
    }

    public interface SelectionUpdatedCallback {
        void updatedSelectionTimestamp(long selectedDateTimestamp);
    }
}
