/*
 * Shows a list of navigation items as dashboard widget cells, inflating either a tile or a
 * media-library layout according to the widget type fixed at construction. setNavigationItemAssets
 * swaps in the list that getItemCount and both holders' bind methods read by adapter position.
 * onBindViewHolder hands binding to any holder that implements ViewHolderBinder, so the plain
 * placeholder holder used for unknown types is never bound. Tapping a bound cell opens that item's
 * fragment through FragmentFactory and then reports the selection, including the widget type, to
 * Analytics.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflation, resources and the Activity cast in click handlers, so the adapter must
     * be built with an Activity context.
     */
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Starts empty so getItemCount returns 0 until a list is supplied.
     */
    private ArrayList<NavigationItemAsset> mNavigationItemAssets = new ArrayList<>();

    /**
     * Chooses the holder layout in onCreateViewHolder and is sent as the widget type property in
     * every selection event.
     */
    private final String mWidgetType;

    public WidgetAdapter(@NonNull Context context, String widgetType) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mWidgetType = widgetType;
    }

    @Override
    public int getItemCount() {
        return mNavigationItemAssets.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The type is the same for every row, so viewType is ignored and all rows share one holder
        // kind.
        switch (mWidgetType) {
            case "tiles" -> {
                return new WidgetNameHolder(mLayoutInflater.inflate(R.layout.dashboard_widget_tile, parent, false));
            }
            case "media_library" -> {
                return new WidgetLibraryHolder(mLayoutInflater.inflate(R.layout.dashboard_widget_library_item, parent, false));
            }
            default -> {
                // Unknown widget types get an empty placeholder view.
                return new RecyclerView.ViewHolder(new View(mContext)) {
                };
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The placeholder from the default branch does not implement ViewHolderBinder and is left
        // unbound.
        if (holder instanceof ViewHolderBinder) {
            ViewHolderBinder viewHolderBinder = (ViewHolderBinder) holder;
            viewHolderBinder.bind();
        }
    }

    public void setNavigationItemAssets(@NonNull ArrayList<NavigationItemAsset> navigationItemAssets) {
        // The caller's list is stored by reference, and notifyDataSetChanged rebinds every row
        // against it.
        mNavigationItemAssets = navigationItemAssets;
        notifyDataSetChanged();
    }

    // region Inner Classes - ViewHolders

    public class WidgetLibraryHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        /**
         * Holds the most recently bound item; the click listener reads this field at tap time, so
         * a recycled holder opens whatever it currently shows.
         */
        NavigationItemAsset mNavigationItemAsset;

        private final View mBgSquare;
        private final ImageView mImage;
        private final TextView mName;
        private final TextView mStatus;

        private WidgetLibraryHolder(View itemView) {
            super(itemView);

            mBgSquare = itemView.findViewById(R.id.bg_square);
            mImage = itemView.findViewById(R.id.image);
            mName = itemView.findViewById(R.id.name);
            mStatus = itemView.findViewById(R.id.status);
        }
        @Override
        public void bind() {
            // The holder looks up its own item by binding position rather than receiving it from
            // onBindViewHolder.
            final int item = getBindingAdapterPosition();
            final NavigationItemAsset navigationItem = mNavigationItemAssets.get(item);
            mNavigationItemAsset = navigationItem;

            int backgroundColor = Utils.getNavigationItemColor(mContext, navigationItem);

            // A state list with one empty state set matches every view state, so the square keeps
            // the item color whether pressed, focused or idle.
            mBgSquare.setBackgroundTintList(
                    new ColorStateList(
                            new int[][]{new int[]{}},
                            new int[]{backgroundColor}
                    )
            );

            // The drawable is resolved by name from the item's icon id, e.g. an icon id of 7 looks
            // up "nav_icon_7".
            int imageId = Utils.getResourceDrawableFromString(mContext, "nav_icon_" + navigationItem.getNavigationIconId());
            mImage.setImageResource(imageId);
            mName.setText(navigationItem.getName());
            // The status view is null-checked because the layout may lack a view with that id.
            if (mStatus != null) {
                int totalAssetCounts = navigationItem.getTotalAssetsCount();
                // Items with no assets show no status; otherwise the text shows purchased against
                // total, dimmed to half opacity when nothing is purchased.
                if (totalAssetCounts == 0) {
                    mStatus.setVisibility(View.GONE);
                } else {
                    mStatus.setVisibility(View.VISIBLE);
                    mStatus.setText(Utils.getStatusText(mContext, mContext.getString(R.string.item), mContext.getString(R.string.items), navigationItem.getPurchasedAssetsCount(), navigationItem.getTotalAssetsCount()));
                    mStatus.setAlpha(navigationItem.getPurchasedAssetsCount() == 0 ? .5f : 1f);
                }
            }
            itemView.setContentDescription("Nav Item: " + navigationItem.getName());

            // Navigation runs first and analytics second, both for the item captured at bind time.
            itemView.setOnClickListener(view -> {
                FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset);
                sendSelectedItemAnalytics(mNavigationItemAsset);
            });
        }
    }

    public class WidgetNameHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private WidgetNameHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind() {
            // Same position lookup as the library holder; the tile layout's root view is itself
            // the TextView that gets the name.
            final int item = getBindingAdapterPosition();
            final NavigationItemAsset navigationItem = mNavigationItemAssets.get(item);

            ((TextView) this.itemView).setText(navigationItem.getName());
            itemView.setContentDescription("Nav Item: " + navigationItem.getName());
            itemView.setOnClickListener(view -> {
                FragmentFactory.setFragment((Activity) mContext, navigationItem);
                sendSelectedItemAnalytics(navigationItem);
            });
        }
    }
    //endregion

    //region Analytics
    /**
     * Send an analytics event regarding the navigation item that was selected.
     * @param navigationItemAsset The navigation item.
     */
    private void sendSelectedItemAnalytics(@NonNull  final NavigationItemAsset navigationItemAsset) {

        // Keys come from string resources so event property names stay consistent with other
        // events.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_nav_item_id), String.valueOf(navigationItemAsset.getId()));
        properties.put(mContext.getString(R.string.property_nav_item_name), navigationItemAsset.getName());
        properties.put(mContext.getString(R.string.property_nav_group_id), String.valueOf(navigationItemAsset.getNavigationGroupId()));
        properties.put(mContext.getString(R.string.property_widget_type), mWidgetType);

        // The group name is added only when the group loads; otherwise the event carries the group
        // id alone.
        NavigationGroupAsset navigationGroupAsset = AssetHelper.loadNavigationGroup(mContext, navigationItemAsset.getNavigationGroupId());
        if (navigationGroupAsset != null) {
            properties.put(mContext.getString(R.string.property_nav_group_name), navigationGroupAsset.getName());
        }

        Analytics.trackEvent(mContext.getString(R.string.event_selected_nav_item), properties);
    }
    //endregion
}
