/*
 * Shows a bar chart of questions answered per day over a week or a month, or per month over a
 * year, along with the range's total, the all-time best day and, when a study goal is set, how
 * many days met it. The caller must call setupChart before refreshChartData has any effect.
 * setupChart builds the chart, the marker and the data set, then selects the week filter, which
 * sets mCalendarRangeStart and draws the chart. Filter, previous, next and today clicks all move
 * mCalendarRangeStart and rebuild the entries from the stored mQuestionCounts map through
 * refreshChartData. Taps and period changes are reported to Analytics, and the static accessors
 * let the anonymous listener, marker and formatter read this view's state.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ProgressMetricsView extends FrameLayout implements View.OnClickListener {

	/**
	 * Days of the month whose x-axis labels are shown in month mode; the formatter compares them
	 * with bar index plus one, so they are 1-based day numbers.
	 */
	private static final int[] MONTH_FILTER_DATES = { 1, 7, 14, 21, 28, 30 };

	/**
	 * Selects the range unit: a Monday-start week of daily bars, a calendar month of daily bars,
	 * or a calendar year of monthly bars.
	 */
	@IntDef({
		FilterType.WEEK,
		FilterType.MONTH,
		FilterType.YEAR
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FilterType {
		int WEEK = 0;
		int MONTH = 1;
		int YEAR = 2;
	}

	private Context mContext;

	private View mView;

	private TextView mDateRange;

	private TextView mRangeTotal;

	private TextView mRangeLabel;

	private TextView mMostAnswered;

	private TextView mMostAnsweredDate;

	/**
	 * Null unless the study goal read in initialize is above zero, because only then is its stub
	 * inflated.
	 */
	@Nullable
	private TextView mDaysGoalMet;

	private BarChart mBarChart;

	/**
	 * First day of the shown range (a Monday, day 1, or 1 January), keeping the current time of
	 * day; set by setSelectedFilterType and moved by changeDateRange, while refreshChartData only
	 * works on a clone of it.
	 */
	private Calendar mCalendarRangeStart;

	@FilterType
	private int mSelectedFilterType;

	private BarDataSet mBarDataSet;

	/** Data of the displayed chart (Key: date, Value: count). */
	private HashMap<String, Integer> mQuestionCounts = new HashMap<>();

	/**
	 * Highest single-day count across all of mQuestionCounts, not just the shown range; refreshed
	 * by updateLifeTimeStats and used as the height of a limit line.
	 */
	private Integer mMostAnsweredValue = 0;

	/**
	 * Read only once, in initialize; it decides both whether the days-goal-met stat exists and
	 * where the goal limit line sits.
	 */
	private int mStudyGoal;

	/**
	 * When false, refreshChartData draws no limit lines, though the axis maximum is still raised
	 * to fit their values.
	 */
	private boolean mMenuVisibility = true;

	public ProgressMetricsView(@NonNull Context context) {
		super(context);
		initialize(context);
	}

	public ProgressMetricsView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ProgressMetricsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(@NonNull Context context) {
		Debug.v();

		mContext = context;

		// Inflated without attaching and then added, so the layout's root becomes this
		// FrameLayout's child.
		mView = LayoutInflater.from(context).inflate(R.layout.progress_metrics, this, false);
		addView(mView);

		mStudyGoal = StudyGoalHelper.getUserStudyGoal(mContext);

		// Week is default selected.
		RadioButton week = mView.findViewById(R.id.week);
		// Checked to match the WEEK filter that setupChart selects.
		week.setChecked(true);
		week.setOnClickListener(this);
		mView.findViewById(R.id.month).setOnClickListener(this);
		mView.findViewById(R.id.year).setOnClickListener(this);

		mDateRange = mView.findViewById(R.id.date_range);
		mView.findViewById(R.id.btn_previous).setOnClickListener(this);
		mView.findViewById(R.id.btn_today).setOnClickListener(this);
		mView.findViewById(R.id.btn_next).setOnClickListener(this);

		View range = mView.findViewById(R.id.range_total_holder);
		range.setBackgroundResource(R.drawable.bg_progress_metrics_stat_1);
		mRangeTotal = range.findViewById(R.id.total);
		mRangeLabel = range.findViewById(R.id.label);

		View mostAnswered = mView.findViewById(R.id.most_answered_holder);
		mostAnswered.setBackgroundResource(R.drawable.bg_progress_metrics_stat_2);
		mostAnswered.findViewById(R.id.additional_info_holder).setVisibility(VISIBLE);
		TextView mostAnsweredLabel = mostAnswered.findViewById(R.id.label);
		mostAnsweredLabel.setText(R.string.most_answered_in_one_day);
		mMostAnswered = mostAnswered.findViewById(R.id.total);
		mMostAnsweredDate = mostAnswered.findViewById(R.id.additional_info);

		// Show Days Goal Met if study goal > 0.
		if (mStudyGoal > 0) {
			// A ViewStub can only be inflated once; this code runs only from initialize.
			ViewStub daysGoalMetHolder = mView.findViewById(R.id.days_goal_met_holder);
			View daysGoalMet = daysGoalMetHolder.inflate();
			daysGoalMet.setBackgroundResource(R.drawable.bg_progress_metrics_stat_3);
			mDaysGoalMet = daysGoalMet.findViewById(R.id.total);
			TextView daysGoalMetLabel = daysGoalMet.findViewById(R.id.label);
			daysGoalMetLabel.setText(R.string.days_goal_was_met);
		}
	}

	/**
	 * Setup chart data.
	 */
	public void setupChart() {
		Debug.v();

		final int textPrimary = ContextCompat.getColor(mContext, R.color.text_tertiary);
		final int primary = ContextCompat.getColor(mContext, R.color.primary);
		// Grid lines reuse the axis text colour with its alpha set to 38 out of 255.
		final int gridColor = ColorUtils.setAlphaComponent(textPrimary, 38);

		mBarChart = mView.findViewById(R.id.stats_chart);
		mBarChart.setFitBars(true);
		// Don't show values above the bars.
		mBarChart.setDrawValueAboveBar(false);
		mBarChart.getAxis(YAxis.AxisDependency.LEFT).setEnabled(false);
		mBarChart.getLegend().setEnabled(false);
		mBarChart.getDescription().setEnabled(false);
		// Enable pinch zoom on both axes at once.
		mBarChart.setPinchZoom(true);
		// Don't update highlight on touch move.
		mBarChart.setHighlightPerDragEnabled(false);
		// No minimum offset around the chart.
		mBarChart.setMinOffset(0);
		mBarChart.setExtraTopOffset(getResources().getDimension(R.dimen.global_padding_small));
		mBarChart.setExtraBottomOffset(getResources().getDimension(R.dimen.global_padding_small));

		// Fires when the user taps a bar. The entry's data is the millisecond timestamp stored by
		// addBarEntryAsDate or by the year loop, and an event with the period type and date is
		// sent.
		mBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				final String date = QuestionsAnsweredCountState.getFormattedDate((long) e.getData());
				Debug.v("Selected date: %s", date);

				Context context = getHostContext(ProgressMetricsView.this);
				if (context != null) {
					final HashMap<String, String> properties = new HashMap<>();
					final String propertyTimePeriodType = context.getString(R.string.property_period_type);
					final String propertyDate = context.getString(R.string.property_date);
					final String propertyPeriodTypeValue;

					switch (getSelectedFilterType(ProgressMetricsView.this)) {
						case ProgressMetricsView.FilterType.YEAR:
							// In year mode the timestamp is the month's last day, so only the
							// first seven characters of the formatted date are sent: the year and
							// month when it follows the yyyy-MM-dd pattern that
							// updateLifeTimeStats parses.
							propertyPeriodTypeValue = context.getString(R.string.value_year);
							properties.put(propertyTimePeriodType, propertyPeriodTypeValue);

							// Month tapped (year/month date).
							properties.put(propertyDate, date.substring(0, 7));
							break;
						case ProgressMetricsView.FilterType.MONTH:
							propertyPeriodTypeValue = context.getString(R.string.value_month);
							properties.put(propertyTimePeriodType, propertyPeriodTypeValue);

							// Date of the month tapped (full date).
							properties.put(propertyDate, date);
							break;
						case ProgressMetricsView.FilterType.WEEK:
							propertyPeriodTypeValue = context.getString(R.string.value_week);
							properties.put(propertyTimePeriodType, propertyPeriodTypeValue);

							// Date of the week tapped (full date).
							properties.put(propertyDate, date);
							break;
						default:
							break;
					}

					Analytics.trackEvent(context.getString(R.string.event_tapped_time_period), properties);
				}
			}

			@Override
			public void onNothingSelected() {
				// Empty.
			}
		});

		// Marker drawn above the highlighted bar: a description box with the count and date, plus
		// a pole inflated to reach down to the bar top.
		MarkerView markerView = new MarkerView(mContext, R.layout.chart_marker_view) {

			// Unspecified measure spec.
			private int mSpecDefault = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			@Override
			public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
				// Center horizontally.
				float offsetHeight, leftPole;
				// offsetHeight is a horizontal shift: half the marker's measured width, so the
				// marker is centred on the bar's x unless it would cross a chart edge.
				offsetHeight = leftPole = (float) getMeasuredWidth() / 2;

				// For left aligned cases.
				if (offsetHeight > posX) {
					// Near the left edge, an offset equal to posX puts the marker's left side at x
					// 0.
					offsetHeight = posX;
				} else {
					// For right aligned cases.
					float spaceLeftPole = posX - offsetHeight + (float) getMeasuredWidth();
					float offsetWidth = getBarChart(ProgressMetricsView.this).getWidth();

					// Example: a marker 200 wide, a chart 1000 wide and posX 950 give a right edge
					// of 1050, which is 50 past the chart, so the offset grows to 150 and the
					// marker spans 800 to 1000.
					if (spaceLeftPole > offsetWidth) {
						float diffRightWithWidth = spaceLeftPole - offsetWidth;
						offsetHeight = diffRightWithWidth + leftPole;
					}
				}

				// Place over the bar.
				return new MPPointF(-offsetHeight, -posY);
			}

			@Override
			public void refreshContent(Entry e, Highlight highlight) {
				Context context = getContext();
				View descriptionHolder = findViewById(R.id.description_holder);
				TextView markerDescriptionNumber = findViewById(R.id.description_number);
				TextView markerDescriptionDate = findViewById(R.id.description_date);
				View markerPole = findViewById(R.id.marker_pole);

				// Y is the bar height: the answered count for a day, or for a month in year mode.
				markerDescriptionNumber.setText(String.valueOf((int) e.getY()));
				String date;
				// Week and month bars hold a day and year bars hold a month, so the date label's
				// precision follows the filter.
				switch (getSelectedFilterType(ProgressMetricsView.this)) {
					case ProgressMetricsView.FilterType.WEEK:
						// Fall-through.
					case ProgressMetricsView.FilterType.MONTH:
						date = DateFormatUtils.format((long) e.getData(), "MMM dd, yyyy");
						break;
					case ProgressMetricsView.FilterType.YEAR:
						date = DateFormatUtils.format((long) e.getData(), "MMM, yyyy");
						break;
					default:
						date = null;
						break;
				}

				markerDescriptionDate.setText(context.getString(R.string.x_questions_date, date));

				// Measured with unspecified specs before the offset is computed, because
				// getOffsetForDrawingAtPoint reads getMeasuredWidth and the text has just changed.
				measure(mSpecDefault, mSpecDefault);

				MPPointF offset = getOffsetForDrawingAtPoint(highlight.getDrawX(), highlight.getDrawY());

				// The previous pole is removed before a new one is inflated, so repeated
				// highlights don't stack poles.
				if (markerPole != null) {
					removeView(markerPole);
				}
				markerPole = LayoutInflater.from(context).inflate(R.layout.chart_marker_pole, this, false);
				RelativeLayout.LayoutParams mMarkerLayoutParams = (RelativeLayout.LayoutParams) markerPole.getLayoutParams();
				// The pole's height runs from under the description box down to the bar top at
				// drawY. Its left margin is the bar's x inside the marker (minus offset.x) less
				// half the xxsmall padding dimension.
				mMarkerLayoutParams.height = (int) highlight.getDrawY() - descriptionHolder.getHeight();
				mMarkerLayoutParams.leftMargin = (int) -offset.x - context.getResources().getDimensionPixelSize(R.dimen.global_padding_xxsmall) / 2;
				mMarkerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description_holder);
				addView(markerPole);
				super.refreshContent(e, highlight);
			}
		};

		mBarChart.setMarker(markerView);

		Typeface dateRangeTypeface = mDateRange.getTypeface();

		XAxis xAxis = mBarChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// Add space for X values to correctly fit bars/labels into chart borders.
		xAxis.setSpaceMin(0.15f);
		xAxis.setSpaceMax(0.15f);
		xAxis.setYOffset(getResources().getDimension(R.dimen.global_padding_xsmall));
		xAxis.setGranularity(1f);
		// Up to 31 labels, so each of a month's daily bars can get one; in month mode the
		// formatter blanks most of them.
		xAxis.setLabelCount(31);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawGridLines(false);
		xAxis.setTextColor(textPrimary);
		xAxis.setTypeface(dateRangeTypeface);

		YAxis yAxisRight = mBarChart.getAxis(YAxis.AxisDependency.RIGHT);
		yAxisRight.setXOffset(getResources().getDimension(R.dimen.global_padding_xsmall));
		// Add chart top margin for Y values.
		yAxisRight.setSpaceTop(20f);
		// Always start from zero. It will automatically set max value for the chart based on the dataset.
		yAxisRight.setAxisMinimum(0f);
		// Granularity 1 keeps the axis labels on whole question counts.
		yAxisRight.setGranularity(1f);
		yAxisRight.setLabelCount(5);
		yAxisRight.setDrawAxisLine(false);
		yAxisRight.setTextColor(textPrimary);
		yAxisRight.setTypeface(dateRangeTypeface);
		// Add grid lines and labels for Y values.
		yAxisRight.setGridColor(gridColor);
		yAxisRight.setGridLineWidth(1f);

		// Created empty here and refilled through setValues on every refreshChartData; it plots
		// against the right axis, the only enabled Y axis.
		mBarDataSet = new BarDataSet(new ArrayList<>(), "");
		mBarDataSet.setColor(primary);
		mBarDataSet.setHighLightColor(primary);
		mBarDataSet.setDrawValues(false);
		mBarDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

		// Selecting WEEK sets the range start and performs the first refresh, which needs
		// mBarChart and mBarDataSet assigned above.
		setSelectedFilterType(FilterType.WEEK);
	}

	public void setMenuVisibility(boolean visible) {
		Debug.v("visible: %b", visible);
		mMenuVisibility = visible;
		// Only affects limit lines from the next refresh on; the chart is not redrawn here.
		mView.findViewById(R.id.menu_group).setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * These static accessors let the anonymous listener, marker and formatter created in this
	 * class read the instance's fields.
	 */
	public static Context getHostContext(ProgressMetricsView progressMetricsView) {
		return progressMetricsView.mContext;
	}

	@FilterType
	public static int getSelectedFilterType(ProgressMetricsView progressMetricsView) {
		return progressMetricsView.mSelectedFilterType;
	}

	public static BarChart getBarChart(ProgressMetricsView progressMetricsView) {
		return progressMetricsView.mBarChart;
	}

	public static int[] getMonthFilterDates() {
		return MONTH_FILTER_DATES;
	}

	/**
	 * @return count of questions answered for the given date
	 */
	private int getDateQuestionCount(@NonNull String date) {
		Integer count;

		// A missing key yields null, which is counted as zero.
		count = mQuestionCounts.get(date);
		Debug.v("Date: %s; Count: %s", date, count);

		return count != null ? count : 0;
	}

	/**
	 * Set daily count to ArrayList.
	 */
	private int addBarEntryAsDate(@NonNull Calendar day, @NonNull ArrayList<BarEntry> barEntries, @NonNull ArrayList<String> xAxisValues, @FilterType int selectedFilterType) {
		String dayAsString;
		if (selectedFilterType == FilterType.WEEK) {
			// Week labels are the first letter of the weekday name, so in English Tuesday and
			// Thursday both show T.
			dayAsString = DateFormatUtils.format(day, "EEE").substring(0, 1);
		} else {
			dayAsString = DateFormatUtils.format(day, "d");
		}

		xAxisValues.add(dayAsString);
		int dailyCount = getDateQuestionCount(QuestionsAnsweredCountState.getFormattedDate(day));
		// The x value is the entry's index, which the value formatter and highlightValue rely on;
		// the timestamp rides along as entry data for the marker and the tap listener.
		barEntries.add(new BarEntry(barEntries.size(), dailyCount, day.getTimeInMillis()));

		return dailyCount;
	}

	/**
	 * Select certain filter (week/month/year).
	 */
	private void setSelectedFilterType(@FilterType int filterType) {
		mSelectedFilterType = filterType;

		// A fresh instance resets the range to the period containing now, which is also how the
		// today button works.
		mCalendarRangeStart = Calendar.getInstance();
		final HashMap<String, String> properties = new HashMap<>();
		final String propertyPeriodType = mContext.getString(R.string.property_period_type);

		switch (filterType) {
			case FilterType.WEEK:
				// The first day of week must be set before DAY_OF_WEEK, so that a Sunday resolves
				// back to the preceding Monday rather than forward.
				mCalendarRangeStart.setFirstDayOfWeek(Calendar.MONDAY);
				mCalendarRangeStart.set(Calendar.DAY_OF_WEEK, mCalendarRangeStart.getFirstDayOfWeek());
				properties.put(propertyPeriodType, mContext.getString(R.string.value_week));
				break;
			case FilterType.MONTH:
				mCalendarRangeStart.set(Calendar.DAY_OF_MONTH, 1);
				properties.put(propertyPeriodType, mContext.getString(R.string.value_month));
				break;
			case FilterType.YEAR:
				mCalendarRangeStart.set(Calendar.DAY_OF_YEAR, 1);
				properties.put(propertyPeriodType, mContext.getString(R.string.value_year));
				break;
			default:
				break;
		}

		Debug.v("Selected filter: %s; Range start date: %s", filterType, mCalendarRangeStart.getTime());

		Analytics.trackEvent(mContext.getString(R.string.event_toggled_questions_answered_time_period), properties);

		// Redraws from the counts stored by the last effective refreshChartData call, which are
		// empty before any data has been passed.
		refreshChartData(mQuestionCounts);
	}

	/**
	 * Move current date range to previous or next period.
	 */
	private void changeDateRange(boolean next) {
		final HashMap<String, String> properties = new HashMap<>();
		final String propertyPeriodType = mContext.getString(R.string.property_period_type);
		final int moveAmount = next ? 1 : -1;

		switch (mSelectedFilterType) {
			case FilterType.WEEK:
				// Week moves 7 days. Month and year adds keep the start on day 1 or 1 January,
				// since those days exist in every month.
				mCalendarRangeStart.add(Calendar.DAY_OF_MONTH, moveAmount * 7);
				properties.put(propertyPeriodType, mContext.getString(R.string.value_week));
				break;
			case FilterType.MONTH:
				mCalendarRangeStart.add(Calendar.MONTH, moveAmount);
				properties.put(propertyPeriodType, mContext.getString(R.string.value_month));
				break;
			case FilterType.YEAR:
				mCalendarRangeStart.add(Calendar.YEAR, moveAmount);
				properties.put(propertyPeriodType, mContext.getString(R.string.value_year));
				break;
			default:
				break;
		}

		Debug.v("New range start date: %s", mCalendarRangeStart.getTime());

		int stringId = next ? R.string.event_selected_next_time_period : R.string.event_selected_previous_time_period;
		Analytics.trackEvent(mContext.getString(stringId), properties);

		refreshChartData(mQuestionCounts);
	}

	/**
	 * Calculate total count from all passed list of days.
	 * Prepare XAxis values and populate BarEntries.
	 */
	public void refreshChartData(@NonNull HashMap<String, Integer> questionCounts) {
		Debug.v();

		// Counts passed before setupChart are dropped, not stored, so the caller has to pass them
		// again afterwards.
		if (mBarChart == null) {
			Debug.v("Chart not set up");
			return;
		}

		mQuestionCounts = questionCounts;

		updateLifeTimeStats();

		// Cloned so the loops can advance it without moving the range start.
		final Calendar start = (Calendar) mCalendarRangeStart.clone();
		final Calendar today = Calendar.getInstance();

		final ArrayList<BarEntry> barEntries = new ArrayList<>();
		final ArrayList<String> xAxisValues = new ArrayList<>();

		String rangeDate = null;
		String rangeLabel = null;
		int rangeTotal = 0;

		// Index of today's bar, or -1 when today lies outside the shown range.
		int selectedIndex = -1;
		// Clears the previous highlight so a bar from the old range isn't left selected.
		mBarChart.highlightValues(null);

		switch (mSelectedFilterType) {
			case FilterType.WEEK:
				rangeLabel = mContext.getString(R.string.week);
				rangeDate = DateFormatUtils.format(start, "MMM d - ");

				// Go through one week range.
				for (int i = 0; i < 7; i++) {
					// The end date is appended on the seventh day, before start advances past it.
					if (i == 6) {
						rangeDate += DateFormatUtils.format(start, "MMM d, yyyy");
					}

					if (DateUtils.isSameDay(today, start)) {
						selectedIndex = barEntries.size();
					}

					int dailyCount = addBarEntryAsDate(start, barEntries, xAxisValues, mSelectedFilterType);
					rangeTotal += dailyCount;
					start.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			case FilterType.MONTH:
				rangeLabel = mContext.getString(R.string.month);
				rangeDate = DateFormatUtils.format(start, "MMM yyyy");

				// Go through each day of the month till new month starts.
				do {
					// The loop stops when adding a day wraps to day 1, so a 28-day February yields
					// 28 bars.
					if (DateUtils.isSameDay(today, start)) {
						selectedIndex = barEntries.size();
					}

					int dailyCount = addBarEntryAsDate(start, barEntries, xAxisValues, mSelectedFilterType);
					rangeTotal += dailyCount;
					start.add(Calendar.DAY_OF_MONTH, 1);
				} while (start.get(Calendar.DAY_OF_MONTH) != 1);
				break;
			case FilterType.YEAR:
				rangeLabel = mContext.getString(R.string.year);
				rangeDate = DateFormatUtils.format(start, "yyyy");

				// Go through each month, summing up its days, till new year starts.
				do {
					// Month labels are the first letter of the month name.
					String monthAsString = DateFormatUtils.format(start, "MMM").substring(0, 1);
					xAxisValues.add(monthAsString);

					int monthCount = 0;
					long monthAsMilliseconds;
					// Sums every day of the month; monthAsMilliseconds ends on the month's last
					// day, which is the timestamp the bar carries.
					do {
						if (DateUtils.isSameDay(today, start)) {
							// In year mode this stores the index of the month containing today,
							// because that month's entry is added only after its days are summed.
							selectedIndex = barEntries.size();
						}

						int dayCount = getDateQuestionCount(QuestionsAnsweredCountState.getFormattedDate(start));
						monthCount += dayCount;
						monthAsMilliseconds = start.getTimeInMillis();

						// Add one day.
						start.add(Calendar.DAY_OF_MONTH, 1);
					} while (start.get(Calendar.DAY_OF_MONTH) != 1);

					rangeTotal += monthCount;
					barEntries.add(new BarEntry(barEntries.size(), monthCount, monthAsMilliseconds));

					// Month incremented at the end. Once month is 0, new year is reached.
				} while (start.get(Calendar.MONTH) != 0);
				break;
			default:
				break;
		}

		mDateRange.setText(rangeDate);
		mRangeTotal.setText(String.valueOf(rangeTotal));
		String rangeTotalMessage = mContext.getString(R.string.questions_answered_this_x, rangeLabel);
		mRangeLabel.setText(rangeTotalMessage);

		mBarDataSet.setValues(barEntries);

		IBarDataSet[] dataSets = new IBarDataSet[1];
		dataSets[0] = mBarDataSet;
		BarData barData = new BarData(dataSets);
		barData.setBarWidth(0.65f);

		YAxis yAxisRight = mBarChart.getAxis(YAxis.AxisDependency.RIGHT);

		// YMax of the values just set; it is 0 when every count in the range is zero.
		float maxAxisValue = mBarDataSet.getYMax();

		if (maxAxisValue != 0f) {
			// Lets the library fit the maximum to the data again after an earlier fixed maximum.
			yAxisRight.resetAxisMaximum();
		} else {
			// If chart is empty, make 25 a temp maximum value for proper UI.
			yAxisRight.setAxisMaximum(25f);
		}

		yAxisRight.removeAllLimitLines();

		// Year bars are monthly sums, so the daily best and goal lines and their headroom apply
		// only to week and month mode.
		if (mSelectedFilterType != FilterType.YEAR) {
			if (mMenuVisibility) {
				float bestDaysNumber = mMostAnsweredValue;
				LimitLine maxValueLine = new LimitLine(bestDaysNumber);
				// Line for max value.
				maxValueLine.setLineWidth(1f);
				maxValueLine.setLineColor(ContextCompat.getColor(mContext, R.color.mastery_grey_dark));
				yAxisRight.addLimitLine(maxValueLine);

				if (mStudyGoal > 0) {
					LimitLine goalValueLine = new LimitLine(mStudyGoal);
					// Line for study goal.
					goalValueLine.setLineWidth(1f);
					goalValueLine.setLineColor(ContextCompat.getColor(mContext, R.color.accent_three));
					yAxisRight.addLimitLine(goalValueLine);
				}
			}

			// Adds gap between top of the chart and max value.
			float maxLineValue = Math.max(mMostAnsweredValue, mStudyGoal);
			// When a line sits above the tallest bar, the maximum is raised to include it plus
			// spaceTop percent: a best day of 40, a goal of 30 and spaceTop 20 give 40 + 8 = 48.
			boolean enoughSpaceLeft = maxAxisValue < maxLineValue;
			if (enoughSpaceLeft) {
				// Adds space top percent gap.
				float offset = maxLineValue / 100 * yAxisRight.getSpaceTop();
				yAxisRight.setAxisMaximum(maxLineValue + offset);
			}
		}

		// Show X axis labels; in month mode only for the filter dates.
		mBarChart.getXAxis().setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				String formattedValue = "";

				// In month mode bar index 0 is day 1, so value + 1 is the day of the month and
				// only days in MONTH_FILTER_DATES get labels; for example, index 6 shows 7. The
				// list read is the one captured by this refresh.
				if (getSelectedFilterType(ProgressMetricsView.this) != FilterType.MONTH
						|| ArrayUtils.contains(ProgressMetricsView.getMonthFilterDates(), (int) value + 1)) {
					int index = (int) value;
					if (index < xAxisValues.size()) {
						formattedValue = xAxisValues.get(index);
					}
				}

				return formattedValue;
			}
		});

		// Add new data to chart.
		mBarChart.setData(barData);

		if (selectedIndex != -1) {
			// Highlights today's bar by x value in data set 0 without calling the listener, so no
			// tap event is tracked.
			mBarChart.highlightValue(selectedIndex, 0, false);
		}

		mBarChart.invalidate();
	}

	/**
	 * Update life time stats: max questions answered in one day and number of days the goal was met.
	 */
	private void updateLifeTimeStats() {
		// Total count will not work for this.
		// We need to scan all counts and find the biggest count for a day and see how many days goal was met.
		Map.Entry<String, Integer> bestDay = new AbstractMap.SimpleEntry<>(QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis()), 0);
		// bestDay starts as today with a count of 0, so when no count is positive the best is 0,
		// dated today.
		int goalMetDays = 0;

		for (Map.Entry<String, Integer> entry : mQuestionCounts.entrySet()) {
			// Find max.
			int dayNumber = entry.getValue();

			// The comparison is strict, so among equal maxima the first one reached in HashMap
			// iteration order wins, and that order is unspecified.
			if (dayNumber > bestDay.getValue()) {
				// If current day count (entry.getValue()) more then stored max day count (bestDay.getValue()).
				// Store current day entry as max one (bestDay = entry).
				bestDay = entry;
			}

			// Find days goal met.
			if (mStudyGoal > 0 && dayNumber >= mStudyGoal) {
				// Count days where the goal was met.
				goalMetDays += 1;
			}
		}

		mMostAnsweredValue = bestDay.getValue();
		mMostAnswered.setText(mMostAnsweredValue.toString());
		// Format date to MMM d, yyyy date format.
		try {
			// Keys are parsed as yyyy-MM-dd; on failure the stack trace is printed and the date
			// text keeps its previous value.
			Date parsedDate = DateUtils.parseDate(bestDay.getKey(), new String[]{"yyyy-MM-dd"});
			String date = DateFormatUtils.format(parsedDate, "MMM d, yyyy");
			mMostAnsweredDate.setText(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when no study goal was set at initialization.
		if (mDaysGoalMet != null) {
			mDaysGoalMet.setText(String.valueOf(goalMetDays));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.week) {
			setSelectedFilterType(FilterType.WEEK);
		} else if (id == R.id.month) {
			setSelectedFilterType(FilterType.MONTH);
		} else if (id == R.id.year) {
			setSelectedFilterType(FilterType.YEAR);
		} else if (id == R.id.btn_previous) {
			changeDateRange(false);
		} else if (id == R.id.btn_next) {
			changeDateRange(true);
		} else if (id == R.id.btn_today) {
			// Today reselects the current filter, which recomputes the range from now and tracks a
			// filter toggle event.
			setSelectedFilterType(mSelectedFilterType);
		}
	}

	public void setTitle(@NonNull String title) {
		Debug.v("title: %s", title);

		// The label stays hidden until a title is set.
		TextView questionsAnsweredLabel = mView.findViewById(R.id.questions_answered_label);
		questionsAnsweredLabel.setVisibility(VISIBLE);
		questionsAnsweredLabel.setText(title);
	}

}
