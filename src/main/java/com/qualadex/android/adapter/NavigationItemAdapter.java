/*
 * Shows navigation destinations as rows with a title, an optional item count, an icon and a lock
 * badge, and routes each tap either to its destination or to the upgrade screen. refreshAdapter
 * supplies the list. onBindViewHolder fills each row, and setupItemOwnership works out the locked
 * state once per bind and captures it in the click listener. Unlocked taps go through
 * startFragment, which first notifies the context when it implements NavigationItemsCallback, then
 * either commits a fragment or hands the activity to FragmentFactory. Locked taps open the upgrade
 * screen and track an analytics event that carries the item id.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.NavigationItemsCallback;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter that produces list view items for navigation items
 */
public class NavigationItemAdapter extends
        RecyclerView.Adapter<NavigationItemAdapter.ListViewHolder> {

    private final Context mContext;

    private final FragmentManager mFragmentManager;

    private List<NavigationItemAsset> mNavigationItems;

    /**
     * Set only when the constructor's context implements the callback, otherwise it stays null and
     * selection notices are skipped.
     */
    private NavigationItemsCallback mNavigationItemsCallback;

    public NavigationItemAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;

        if (context instanceof NavigationItemsCallback) {
            mNavigationItemsCallback = (NavigationItemsCallback) context;
        }
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView status;
        ImageView menuIcon, lock;

        public ListViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.text);
            status = view.findViewById(R.id.status);
            menuIcon = view.findViewById(R.id.image);
            lock = view.findViewById(R.id.img_lock);
        }
    }

    /**
     * Notifies the callback and shows the fragment for the selected navigation item
     *
     * @param navigationItem the navigation item
     */
    private void startFragment(NavigationItemAsset navigationItem) {
        Debug.v(navigationItem);

        if (mNavigationItemsCallback != null) {
            mNavigationItemsCallback.onNavigationItemSelected(navigationItem);
        }
        // A null fragment leads to a cast of the context to Activity, so in that case the adapter
        // must have been built with an Activity.
        Fragment fragment = FragmentFactory.getFragment(mContext, navigationItem);
        if (fragment == null) {
            FragmentFactory.setFragment((Activity) mContext, navigationItem);
        } else {
            FragmentFactory.commitFragment(mFragmentManager, fragment);
        }
    }

    /**
     * Returns the number of items, or 0 if there are none
     *
     * @return the number of items, or 0 if there are none.
     */
    @Override
    public int getItemCount() {
        return mNavigationItems != null ? mNavigationItems.size() : 0;
    }

    /**
     * Set and display data in adapter
     */
    public void refreshAdapter(ArrayList<NavigationItemAsset> navigationItems) {
        Debug.v();
        mNavigationItems = navigationItems;
        notifyDataSetChanged();
    }

    private void setupItemOwnership(@NonNull final NavigationItemAsset navigationItem, @NonNull final View itemView, @NonNull final TextView status, @NonNull final ImageView lock) {
        // Because && binds tighter than ||, an item is locked when it is neither free nor
        // premium-purchased, or when it is not a custom-quizzes destination and has no purchased
        // assets. For example, a free item with 0 purchased assets is still locked unless it is
        // custom quizzes.
        boolean locked = !navigationItem.isPurchaseOrderFree(mContext)
                && !navigationItem.isPurchaseOrderPremiumPurchased()
                || !NavigationDestination.isCustomQuizzes(navigationItem.getNavigationDestination())
                && navigationItem.getPurchasedAssetsCount() == 0;
        // Locked rows keep their status text but show it at half opacity.
        status.setAlpha(locked ? 0.5f : 1);
        lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        itemView.setOnClickListener(v -> {
            // The locked value computed at bind time is used, and it is not checked again when the
            // tap happens.
            boolean isPermitted = !locked;

            if (isPermitted) {
                startFragment(navigationItem);
            } else {
                FragmentFactory.showUpgradeScreen(mContext);
                // Create extra params map
                HashMap<String, String> extraParams = new HashMap<>();
                // The navigation item id is stored as a string under the property name taken from
                // resources.
                extraParams.put(mContext.getString(R.string.property_navigation_item_id),
                        String.valueOf(navigationItem.getId()));
                // Track event
                String event = mContext.getString(R.string.event_selected_locked_feature);
                Analytics.trackEvent(event, extraParams);
            }
        });
    }

    /**
     * Bind data to the view holder
     **/
    @Override
    public void onBindViewHolder(@NonNull final ListViewHolder holder, int i) {
        final NavigationItemAsset navigationItem = mNavigationItems.get(i);
        holder.title.setText(navigationItem.getName());

        // Status text appears only when the item has assets, and it reports the purchased count
        // against the total.
        if (navigationItem.getTotalAssetsCount() != 0) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(Utils.getStatusText(mContext, mContext.getString(R.string.item), mContext.getString(R.string.items), navigationItem.getPurchasedAssetsCount(), navigationItem.getTotalAssetsCount()));
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // The drawable name is nav_icon_ followed by the item's icon id, and when no such drawable
        // is found the icon view is hidden.
        boolean iconFound = Utils.setResourceDrawableFromString(mContext, holder.menuIcon, "nav_icon_" + navigationItem.getNavigationIconId());
        holder.menuIcon.setVisibility(iconFound ? View.VISIBLE : View.GONE);

        setupItemOwnership(navigationItem, holder.itemView, holder.status, holder.lock);
    }

    /**
     * Create and set xml layout view for each item in adapter
     **/
    @Override
    @NonNull
    public ListViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        return new ListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.navigation_item, viewGroup, false));
    }
}
