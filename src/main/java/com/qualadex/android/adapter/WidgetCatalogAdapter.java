/*
 * Shows catalog pages as cards in a RecyclerView, all under one dashboard widget. updateData swaps
 * in the page list and redraws, and until it is called the item count is zero. Each holder binds a
 * page's section label, title, HTML short description and optional icon. Its card click opens that
 * page's catalog screen and passes the widget's id, name and type as analytics source properties.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetCatalogAdapter extends RecyclerView.Adapter<WidgetCatalogAdapter.CatalogWidgetItemHolder> {

    //region Member Variables

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Fixed for the adapter's life and handed to every bind, so clicks can report which widget
     * they came from.
     */
    private final DashboardWidgetAsset mDashboardWidgetAsset;
    /**
     * Stays null until updateData runs; getItemCount treats null as empty, so onBindViewHolder is
     * never reached before then.
     */
    private ArrayList<CatalogPageAsset> mCatalogPageAssets;

    //endregion

    //region Constructors

    public WidgetCatalogAdapter(@NonNull Context context, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v();
        mContext = context;
        mDashboardWidgetAsset = dashboardWidgetAsset;
        mLayoutInflater = LayoutInflater.from(context);
    }

    //endregion

    //region Public Methods

    public void updateData(@NonNull ArrayList<CatalogPageAsset> catalogPageAssets) {
        Debug.v();
        // Keeps the caller's list itself rather than a copy, and notifyDataSetChanged rebinds
        // every visible row because no finer change is reported.
        mCatalogPageAssets = catalogPageAssets;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (mCatalogPageAssets == null) ? 0 : mCatalogPageAssets.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CatalogWidgetItemHolder holder, int position) {
        Debug.v();
        holder.bind(mContext, mDashboardWidgetAsset, mCatalogPageAssets.get(position));
    }

    @Override
    @NonNull
    public CatalogWidgetItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Debug.v();
        View view = mLayoutInflater.inflate(R.layout.item_catalog_widget, parent, false);
        return new CatalogWidgetItemHolder(view);
    }

    //endregion

    //region Nested Classes

    public interface DataBinder {
        void bind(@NonNull Context context, @NonNull DashboardWidgetAsset dashboardWidgetAsset, @NonNull CatalogPageAsset catalogPageAsset);
    }

    public static class CatalogWidgetItemHolder extends RecyclerView.ViewHolder implements DataBinder {

        @NonNull
        CardView card;
        @NonNull
        TextView label;
        @NonNull
        ImageView icon;
        @NonNull
        TextView title;
        @NonNull
        TextView description;

        public CatalogWidgetItemHolder(@NonNull View itemView) {
            super(itemView);
            Debug.v();
            card = itemView.findViewById(R.id.card_view);
            label = itemView.findViewById(R.id.label);
            // Hidden by default; bind sets the visibility again on every pass, so a recycled
            // holder never keeps a label from an earlier page.
            label.setVisibility(View.GONE);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(@NonNull Context context, @NonNull DashboardWidgetAsset dashboardWidgetAsset, @NonNull CatalogPageAsset catalogPageAsset) {
            Debug.v();
            // TextUtils.isEmpty treats a null and an empty section title alike, so the label is
            // hidden for both.
            if (!TextUtils.isEmpty(catalogPageAsset.getSectionTitle())) {
                label.setText(catalogPageAsset.getSectionTitle());
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
            title.setText(catalogPageAsset.getTitle());
            // A null description becomes an empty string before parsing, so the row shows blank
            // text and Html.fromHtml is never given null.
            String shortDescription = catalogPageAsset.getShortDescription() == null ? "" : catalogPageAsset.getShortDescription();
            description.setText(Html.fromHtml(shortDescription, Html.FROM_HTML_MODE_LEGACY));
            Glide.with(context)
                    .clear(icon); // Cancel any pending load for this recycled view
            icon.setImageDrawable(null); // Remove the previously shown icon
            // With no icon URL the image stays cleared, so a recycled row does not keep showing
            // another page's icon.
            if (!TextUtils.isEmpty(catalogPageAsset.getIconUrl())) {
                Glide.with(context)
                        .load(catalogPageAsset.getIconUrl())
                        .into(icon);
            }
            // The listener is replaced on each bind and captures this page and widget, so a
            // recycled card opens the page it now shows.
            card.setOnClickListener(view -> {
                Debug.v();
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("catalog_page");
                navigationItemAsset.setResourceId(catalogPageAsset.getId());
                HashMap<String, String> sourceAnalytics = new HashMap<>();
                // The three analytics keys come from string resources, and the widget id is turned
                // into text because the map holds only strings.
                sourceAnalytics.put(context.getString(R.string.property_source_id), String.valueOf(dashboardWidgetAsset.getId()));
                sourceAnalytics.put(context.getString(R.string.property_source_name), dashboardWidgetAsset.getName());
                sourceAnalytics.put(context.getString(R.string.property_source_type), dashboardWidgetAsset.getType());
                navigationItemAsset.getExtraBundle().putSerializable("bundle_extra_analytics_source_catalog_home_screen", sourceAnalytics);
                // The cast assumes the adapter was built with an Activity context; any other
                // Context type would throw ClassCastException here on click.
                FragmentFactory.setFragment((Activity) context, navigationItemAsset);
            });
        }
    }

    //endregion
}
