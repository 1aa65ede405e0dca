/*
 * Summarises overall answer statistics in four tiles. It uses the same CategoriesViewModel query
 * as the category widget, reloaded on each resume. Every non-null result makes updateStats rebuild
 * the tile list in mItemHolderView. Tapping the card always opens the progress screen.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.WidgetPerformanceOverallItemView;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.text.NumberFormat;

/**
 * This is the progress overall widget.
 */
public class WidgetPerformanceOverall extends WidgetPerformanceBase {

    /**
     * Found in onCreateView. updateStats writes into it, which works because the fragment-owned
     * observer only delivers data once the fragment is started, after the view exists.
     */
    private ViewGroup mItemHolderView;
    private CategoriesViewModel mCategoryViewModel;

    public static WidgetPerformanceOverall newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                       @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetPerformanceOverall widget = new WidgetPerformanceOverall();
        setArguments(widget, navigationItemAsset, dashboardWidgetAsset);
        return widget;
    }

    /**
     * Update the stats data.
     */
    private void updateStats(CategoryInfoHolder data) {
        Debug.v("data: %s", data);

        // A null emission leaves the tiles from the previous result on screen.
        if (data != null) {
            // Calculated values.
            int correct = data.allCorrectTotal;
            // Only correct plus incorrect answers count toward the total.
            int total = data.allCorrectTotal + data.allIncorrectTotal;
            // Float division keeps the fraction before rounding; for example, 7 correct of 9 gives
            // 100/9*7 ≈ 77.8, shown as 78. The zero guard keeps an empty history at 0 %.
            int percent = total == 0 ? 0 : Math.round(100.0f / total * correct);
            // The cast truncates. For example, an allTime of 125 over 4 answers gives 31 seconds
            // per question.
            int averageSeconds = total == 0 ? 0 : (int) (data.allTime / total);
            int streak = AssetHelper.getLongestStreak(mContext, null);

            // Add in the view items.
            mItemHolderView.removeAllViews();
            // NumberFormat uses the default locale, so grouping follows it; in a US locale 12345
            // shows as "12,345".
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(mContext).setData("questions_answered", R.string.performance_widget_questions_answered, R.drawable.ic_questions_answered, R.color.mastery_blue_500, mContext.getString(R.string.x_value, NumberFormat.getInstance().format(total))));
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(mContext).setData("percent_correct", R.string.performance_widget_percent_correct, R.drawable.ic_percent_correct, R.color.mastery_green, mContext.getString(R.string.value_percent, percent)));
            // Splits the average into minutes and seconds; for example, 125 seconds is passed as 2
            // and 5.
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(mContext).setData("time_per_question", R.string.performance_widget_time_per_question, R.drawable.ic_time_per_question, R.color.mastery_navy, mContext.getString(R.string.performance_widget_time_format, averageSeconds / 60, averageSeconds % 60)));
            // Only a streak of exactly 1 uses the singular string; 0 and larger values use the
            // plural.
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(mContext).setData("longest_streak", R.string.performance_widget_longest_streak, R.drawable.ic_longest_streak, R.color.mastery_orange, mContext.getString(streak == 1 ? R.string.performance_x_question : R.string.performance_x_questions, streak)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategoryViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        mCategoryViewModel.getData().observe(this, data -> updateStats(data));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_widget_performance_overall, container, false);
        mItemHolderView = mView.findViewById(R.id.item_holder);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCategoryViewModel.loadData(mContext, createNavigationItem(), false, "flashcard_categories", "flashcards", "flashcard_quickstart");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();
        // There is no lock check here, so the tap goes to the progress screen in every state.
        mView.findViewById(R.id.widget_click).setOnClickListener(createClickListenerProgress());
    }

}
