/*
 * Shows a dashboard card with the number of credits the user has left, and opens the upgrade
 * screen when it is tapped. onCreate gets a RateLimitViewModel scoped to this fragment and
 * observes its data with renderData. onResume asks the view model to reload, and each value it
 * emits switches the card on or off and updates the text. onViewCreated hides the root view so the
 * card stays out of sight until a render says it is visible.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.RateLimitViewModel;

/**
 * A dashboard widget for the rate limit data.
 */
public class WidgetRateLimitFragment extends WidgetBaseFragment {

    private RateLimitViewModel mRateLimitViewModel;

    /**
     * Create a new instance of the fragment with navigation item asset arguments.
     */
    public static WidgetRateLimitFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                      @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetRateLimitFragment f = new WidgetRateLimitFragment();
        setArguments(f, navigationItemAsset, dashboardWidgetAsset);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        mRateLimitViewModel = viewModelProvider.get(RateLimitViewModel.class);
        // renderData runs for each value the view model emits, and it writes into mView, so it
        // depends on onCreateView having already inflated the layout.
        mRateLimitViewModel.getData().observe(this, this::renderData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_rate_limit, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Update rate limit data.
        mRateLimitViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // The card stays GONE until renderData gets data with visible set to true.
        view.setVisibility(View.GONE);

        // Taps go to the upgrade screen whatever the current credit count is.
        view.setOnClickListener(v -> {
            Debug.v();
            FragmentFactory.showUpgradeScreen(mContext);
        });
    }

    /**
     * Called to render rate limit data for the widget into its view.
     *
     * @param rateLimitData The rate limit data.
     */
    public void renderData(@NonNull RateLimitViewModel.RateLimitData rateLimitData) {
        Debug.v();

        if (rateLimitData.visible) {
            mView.setVisibility(View.VISIBLE);
            TextView rateLimitText = mView.findViewById(R.id.rate_limit_text);
            // The singular string is used only when exactly one credit remains. For example, 1
            // picks the singular format, while 0 or 5 pick the plural, and the count fills the
            // format argument.
            rateLimitText.setText(mContext.getString(rateLimitData.creditsRemaining == 1 ? R.string.widget_rate_limit_text_singular_x : R.string.widget_rate_limit_text_plural_x,
                    rateLimitData.creditsRemaining));
        } else {
            // When visible is false the card is hidden and its text is left as it was.
            mView.setVisibility(View.GONE);
        }
    }
}
