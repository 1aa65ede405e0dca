/*
 * Shows a horizontal row of media navigation items with a summary of how many of their assets are
 * purchased. The inherited nav-items base loads the items through its view model and calls
 * updateWidgetAdapterData. This override first lets the base fill the adapter, then adds up the
 * purchased and total asset counts across all items. With no assets at all the description is
 * hidden; otherwise it shows status text built from the singular and plural item words.
 * onViewCreated runs the shared setup, which assigns mRecyclerView, before a start snap helper is
 * attached to it.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;

import java.util.ArrayList;

public class WidgetMediaLibraryFragment extends WidgetNavItemsBaseFragment {

    /**
     * Summary line under the list; hidden when the items hold no assets.
     */
    private TextView mDescription;

    public static WidgetMediaLibraryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());

        WidgetMediaLibraryFragment fragment = new WidgetMediaLibraryFragment();

        WidgetBaseFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_media_library, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup recycler view
        setupView();

        // Looked up from the view argument, which is the same view returned from onCreateView.
        mDescription = view.findViewById(R.id.description);

        // Snap items to the start of the list
        new StartSnapHelper().attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void updateWidgetAdapterData(ArrayList<NavigationItemAsset> navigationItemsAssets) {
        super.updateWidgetAdapterData(navigationItemsAssets);

        int assetPurchasedCount = 0;
        int assetTotalCount = 0;

        // Count purchased and total assets
        for (NavigationItemAsset navigationItemAsset : navigationItemsAssets) {
            // Counts are summed across every item. For example, items at 2 of 5 and 1 of 3 give 3
            // purchased of 8 total.
            assetPurchasedCount += navigationItemAsset.getPurchasedAssetsCount();
            assetTotalCount += navigationItemAsset.getTotalAssetsCount();
        }

        // A zero total, including an empty list, hides the description rather than showing a
        // status of zero items.
        if (assetTotalCount == 0) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            // The singular and plural words are passed separately so getStatusText can choose the
            // wording for the counts.
            mDescription.setText(Utils.getStatusText(mContext, mContext.getString(R.string.item), mContext.getString(R.string.items), assetPurchasedCount, assetTotalCount));
        }
    }
}
