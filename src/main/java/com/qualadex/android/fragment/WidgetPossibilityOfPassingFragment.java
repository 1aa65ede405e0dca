/*
 * Shows a possibility-of-passing summary card. The whole card is hidden until the view model emits
 * data that has detail text. Each onResume reloads. The observer caches the result in mData and
 * updates the text and icon. A tap either opens the upgrade screen when locked or, by the data's
 * type, a message dialog or a stats dialog. The message dialog is handed a Notification callback
 * through which it can lead on to the stats dialog.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;

import java.util.HashMap;

public class WidgetPossibilityOfPassingFragment extends WidgetBaseFragment {

	private PossibilityOfPassingViewModel mPossibilityOfPassingViewModel;
	private TextView mPossibilityOfPassingDetails;
	/**
	 * The latest emission, read by the click handler and showMessageDialog. It is null until the
	 * first load, and taps do nothing until then.
	 */
	private PossibilityOfPassingViewModel.Data mData;
	private ImageView mIcon;

	private void displayDialog(@NonNull PossibilityOfPassingViewModel.Data data,
							   @LayoutRes int layoutId,
							   @Nullable Notification notification ) {
		Debug.v();
		DialogFragment fragment = PossibilityOfPassingDialog.newInstance(data, layoutId, notification);
		fragment.show(mFragmentManager, fragment.getClass().getSimpleName());
	}

	public static WidgetPossibilityOfPassingFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
															 @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
		Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
		WidgetPossibilityOfPassingFragment widget = new WidgetPossibilityOfPassingFragment();
		setArguments(widget, navigationItemAsset, dashboardWidgetAsset);
		return widget;
	}

	private void showMessageDialog() {
		Debug.v();
		// The event is tracked before the null check, so it fires even when no data has arrived.
		Analytics.trackEvent(getString(R.string.event_viewed_beta_screen));
		// The lambda is the Notification, so the message dialog can open the stats dialog with the
		// data it holds.
		if(null != mData)
			displayDialog(mData, R.layout.fragment_possibility_of_passing_message, data -> showStatsDialog(data));
	}

	private void showStatsDialog(@NonNull PossibilityOfPassingViewModel.Data data) {
		Debug.v();
		// Type 2 accepts the terms and prepares the data for display before the stats dialog
		// opens. It also logs the initial-score event; every other type logs only the
		// score-factors view.
		if(2 == data.type)
		{
			data.acceptTerms(mContext, true);
			data.setupForUI(mContext);
			HashMap<String, String> propertyMap = new HashMap<>();
			PossibilityOfPassingState possibilityOfPassingState = data.possibilityOfPassingState;
			// With no state, the question count is stored as a null value rather than omitted.
			propertyMap.put(mContext.getString(R.string.property_number_of_questions), null == possibilityOfPassingState ? null: String.valueOf(possibilityOfPassingState.getQuestionsAnswered()));
			propertyMap.put(mContext.getString(R.string.property_possibility_percentage), String.valueOf(data.percentage));
			Analytics.trackEvent(mContext.getString(R.string.event_calculated_initial_score), propertyMap);
		}
		else
			Analytics.trackEvent(getString(R.string.event_viewed_score_factors_screen));
		// The stats dialog is given no callback, so it is the end of the chain.
		displayDialog(data, R.layout.fragment_possibility_of_passing_stats, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.v();
		mPossibilityOfPassingViewModel = new ViewModelProvider(this).get(PossibilityOfPassingViewModel.class);
		mPossibilityOfPassingViewModel.getData().observe(this, data -> {
			mData = data;
			// Data and detail text are both required; either one missing hides the whole card.
			if(mData != null && mData.detailInfo != null) {
				mPossibilityOfPassingDetails.setText(mData.detailInfo);
				// A locked result hides the details and swaps the arrow for a lock icon, matching
				// the tap going to the upgrade screen.
				mPossibilityOfPassingDetails.setVisibility(mData.locked ? View.GONE : View.VISIBLE);
				mIcon.setImageResource(mData.locked ? R.drawable.icon_lock : R.drawable.ic_card_arrow);
				mView.setVisibility(View.VISIBLE);
			} else {
				mView.setVisibility(View.GONE);
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_widget_possibility_of_passing, container, false);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPossibilityOfPassingViewModel.loadData(mContext);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		setupView();

		mPossibilityOfPassingDetails = view.findViewById(R.id.pop_details);
		mIcon = view.findViewById(R.id.pop_icon);
		// The root view takes the tap, so the whole card is clickable.
		view.setOnClickListener( v -> {
			if(null != mData) {
				if(mData.locked) {
					FragmentFactory.showUpgradeScreen(mContext);
				} else {
					int type = mData.type;
					// Types 1 and 2 both start with the message dialog, type 3 goes straight to
					// stats, and any other type ignores the tap.
					switch(type) {
						case 1:
						case 2:
							showMessageDialog();
							break;
						case 3:
							showStatsDialog(mData);
							break;
					}
				}
			}
		});
	}

	/**
	 * Callback a dialog uses to ask the host fragment to show the stats dialog for the given data.
	 */
	public interface Notification {
		void showStatsDialog(@NonNull PossibilityOfPassingViewModel.Data data);
	}
}
