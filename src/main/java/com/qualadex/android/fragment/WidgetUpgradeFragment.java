/*
 * Shows a dashboard banner that prompts the user to upgrade, filled from a view model and hidden
 * until the data says to display it. onCreate hands the dashboard widget asset to the view model
 * and observes it; each emission either hides the root view or shows it and renders the icon,
 * title, description and button text. onResume requests a reload each time the fragment resumes. A
 * tap on the rendered banner opens the upgrade screen for the purchase order carried in the data
 * and records an analytics event. onViewCreated starts the root view hidden, so nothing shows
 * before the first emission that asks for it.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.WidgetUpgradeViewModel;

import java.util.HashMap;

/**
 * Widget used to prompt a user to upgrade
 */
public class WidgetUpgradeFragment extends WidgetBaseFragment {

    // ViewModel
    private WidgetUpgradeViewModel mWidgetUpgradeViewModel;

    // region - HELPERS

    private void clickedOnWidget(@Nullable PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();

        // prepare the extras
        final Bundle extras = new Bundle();
        // A string resource id is passed as an int extra under this key for the upgrade screen to
        // read.
        extras.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_buy_now);

        // show the upgrade screen
        final Context context = mContext;
        // The buy-widget source label and the widget id tell the upgrade screen where it was
        // opened from; purchaseOrderAsset may be null here.
        FragmentFactory.showUpgradeScreen(context, purchaseOrderAsset, context.getString(R.string.property_buy_widget),
                String.valueOf(mDashboardWidgetAsset.getId()), extras);

        // tracking
        final HashMap<String, String> widgetTapProperties = new HashMap<>();
        widgetTapProperties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
        widgetTapProperties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
        // Tracked after the upgrade screen is requested, with only the widget id and name as
        // properties.
        Analytics.trackEvent(mContext.getString(R.string.event_tapped_on_buy_widget), widgetTapProperties);
    }

    private void renderWidgetData(@NonNull WidgetUpgradeViewModel.BuyWidgetData buyWidgetData) {
        Debug.v("buyWidgetData: %s", buyWidgetData);

        // icon
        final ImageView iconImageView = mView.findViewById(R.id.icon);
        // A null or empty icon URL collapses the icon; otherwise Glide loads the image into the
        // view asynchronously.
        if (!TextUtils.isEmpty(buyWidgetData.iconUrl)) {
            iconImageView.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(buyWidgetData.iconUrl).into(iconImageView);
        }
        else {
            iconImageView.setVisibility(View.GONE);
        }

        // strings
        setText(R.id.title, buyWidgetData.title);
        setText(R.id.description, buyWidgetData.description);
        setText(R.id.button, buyWidgetData.buttonText);

        // setup the click listener
        mView.setOnClickListener(v -> {
            Debug.v();
            // Each render replaces the listener and captures that render's data, so a tap always
            // uses the purchase order from the latest rendered data.
            clickedOnWidget(buyWidgetData.purchaseOrderAsset);
        });
    }

    /**
     * For non-empty text, shows the view and sets the text parsed as compact HTML; for null or
     * empty text, hides it. An id that is missing or not a TextView is skipped, because instanceof
     * is false for null.
     */
    private void setText(@IdRes int textViewId, @Nullable String text) {
        final View textView = mView.findViewById(textViewId);
        if (textView instanceof TextView) {
            if (!TextUtils.isEmpty(text)) {
                textView.setVisibility(View.VISIBLE);
                ((TextView) textView).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores both assets through the base class's setArguments helper before returning the new
     * fragment.
     */
    public static WidgetUpgradeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        final WidgetUpgradeFragment fragment = new WidgetUpgradeFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    // endregion

    // region - FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the view model
        mWidgetUpgradeViewModel = new ViewModelProvider(this).get(WidgetUpgradeViewModel.class);
        // The widget asset is handed over here, before any load, since loading only starts later
        // in onResume.
        mWidgetUpgradeViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        mWidgetUpgradeViewModel.getData().observe(this, buyWidgetData -> {
            // displayBanner alone decides visibility; when it is false nothing is rendered, so the
            // previous texts and click listener stay on the hidden view.
            if (buyWidgetData.displayBanner) {
                // show the widget
                mView.setVisibility(View.VISIBLE);

                // update the view
                renderWidgetData(buyWidgetData);
            }
            else {
                // hide the widget
                mView.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in mView, through which the observer and helpers find every
        // child view.
        return mView = inflater.inflate(R.layout.fragment_widget_catalog_upgrade, container, false);
    }

    @Override
    public void onResume() {
        // Loads on every resume; the results arrive through the observer registered in onCreate.
        super.onResume();

        // load the view model
        mWidgetUpgradeViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupView();

        // hide the widget by default on creation
        view.setVisibility(View.GONE);
    }

    // endregion
}
