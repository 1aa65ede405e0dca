/*
 * Picks the navigation group for the active user and returns its visible items as a map from item
 * id to item, in load order. The group is the classification specific one when it exists, else the
 * generic one, and an alternate group id from ApptimizeHelper replaces either when it resolves. An
 * item stays only if it is free or premium purchased. Dashboard groups, dashboards and upgrade
 * destinations then face further checks here and in shouldDisplayDashboard, and kept items get
 * their group name, plus the dashboard name for dashboards, written into their extra bundles.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BottomNavigationViewModel extends BaseViewModel<LinkedHashMap<Integer, NavigationItemAsset>> {

    /**
     * Extra bundle key under which each kept item stores the name of the group it came from, which
     * may be the alternate group.
     */
    public static final String KEY_NAVIGATION_GROUP_NAME = "key_navigation_group_name";

    @Override
    public LinkedHashMap<Integer, NavigationItemAsset> doWork(@NonNull Context context) {
        Debug.v();
        // LinkedHashMap keeps items in load order; an id seen twice keeps its first position but
        // holds the later item.
        LinkedHashMap<Integer, NavigationItemAsset> resultMap = new LinkedHashMap<>();

        final String appClassification;

        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        // With no loaded user, the map stays empty.
        if (user != null) {
            appClassification = user.getClassification();
            Debug.v("classification: %s", appClassification);

            NavigationGroupAsset navigationGroupAsset = null;

            // Get the nav for the specific classification (if it is defined)
            if (!TextUtils.isEmpty(appClassification)) {
                // A classification of "x" looks up the group named "dashboard_nav_x"; an empty or
                // null classification goes straight to the generic group.
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(
                        context, "dashboard_nav_" + appClassification);
            }

            // If there is no classification specific nav, get "dashboard_nav" (generic)
            if (navigationGroupAsset == null) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(
                        context, "dashboard_nav");
            }

            final int alternateDashboardNavId = ApptimizeHelper.getAlternateDashboardNav(context);
            Debug.v("alternateDashboardNavId: %d", alternateDashboardNavId);

            // A positive alternate id overrides the chosen group only if that group loads;
            // otherwise the earlier choice stands, and an id of zero or below means no override.
            if (alternateDashboardNavId > 0) {
                NavigationGroupAsset alternateNavigationGroupAsset =
                        AssetHelper.loadNavigationGroup(context, alternateDashboardNavId);
                Debug.v("alternateNavigationGroupAsset: %s", alternateNavigationGroupAsset);

                if (alternateNavigationGroupAsset != null) {
                    navigationGroupAsset = alternateNavigationGroupAsset;
                }
            }

            Debug.v("navigationGroupAsset: %s", navigationGroupAsset);

            // With no group at all, the map stays empty.
            if (navigationGroupAsset != null) {
                // Nav item ids hidden for tiered users
                final List<Integer> onlyFreeHiddenNavItemsIds =
                        Utils.getHiddenNavItemIdsTieredUsers(context);

                // The hidden id list is passed to each group lookup, both here and for dashboard
                // groups below.
                ArrayList<NavigationItemAsset> navigationItems =
                        AssetHelper.loadNavigationItemsByGroupId(
                                context, navigationGroupAsset.getId(), onlyFreeHiddenNavItemsIds);
                final int alternateHomeDashboardId = ApptimizeHelper.getAlternateHomeDashboardId(context);
                // The override lands on the first loaded item before any ownership check, so if
                // that item is a dashboard, shouldDisplayDashboard looks up the alternate id.
                if (alternateHomeDashboardId > 0) {
                    if (navigationItems.size() > 0) {
                        navigationItems.get(0).setResourceId(alternateHomeDashboardId);
                    }
                }

                NavigationItemAsset navigationItemAsset;
                ArrayList<NavigationItemAsset> innerDashboards;
                for (int i = 0, l = navigationItems.size(); i < l; ++i) {
                    navigationItemAsset = navigationItems.get(i);

                    Debug.v("navigationItemAsset: %s", navigationItemAsset);

                    // Skip nav items that the user does not own
                    if (navigationItemAsset.isPurchaseOrderFree(context) || navigationItemAsset.isPurchaseOrderPremiumPurchased()) {
                        // DASHBOARD GROUP //
                        if ("dashboard_group".equals(navigationItemAsset.getNavigationDestination())) {
                            Debug.v("dashboard_group");

                            innerDashboards = new ArrayList<>();
                            final ArrayList<NavigationItemAsset> groupNavigationItems =
                                    AssetHelper.loadNavigationItemsByGroupId(
                                            context, navigationItemAsset.getResourceId(), onlyFreeHiddenNavItemsIds);
                            for (NavigationItemAsset groupNavigationItem : groupNavigationItems) {
                                Debug.v("group: navItem: %s", groupNavigationItem);
                                // Inside a group, only dashboard items that pass
                                // shouldDisplayDashboard and all catalog items are kept, and any
                                // other destination is left out. The destination must not be null
                                // here, since a switch on a null String throws.
                                switch (groupNavigationItem.getNavigationDestination()) {
                                    case "dashboard":
                                        if (!shouldDisplayDashboard(context, groupNavigationItem)) {
                                            break; // do not add to list
                                        }
                                        innerDashboards.add(groupNavigationItem);
                                        break;
                                    case "catalog":
                                        // Catalog items are added without a dashboard check
                                        innerDashboards.add(groupNavigationItem);
                                        break;
                                }
                            }
                            Debug.v("size: %d", innerDashboards.size());
                            // A group with nothing left to show is dropped before it is tagged;
                            // otherwise its kept items are stored in its extra bundle under
                            // bundle_extra_inner_dashboards.
                            if (innerDashboards.size() == 0) {
                                continue;
                            }
                            navigationItemAsset.getExtraBundle().
                                    putParcelableArrayList("bundle_extra_inner_dashboards", innerDashboards);
                        } else if ("dashboard".equals(navigationItemAsset.getNavigationDestination())) {
                            // DASHBOARD //
                            Debug.v("dashboard");
                            // A top level dashboard is dropped when shouldDisplayDashboard returns
                            // false; on true it already holds its dashboard name.
                            if (!shouldDisplayDashboard(context, navigationItemAsset)) {
                                continue;
                            }
                        } else if (NavigationDestination.isUpgradeDestination(navigationItemAsset.getNavigationDestination())) {
                            // PLAY STORE UPGRADE //
                            Debug.v("upgrade");
                            // Hide upgrade destinations if user is paid
                            if (UserHelper.isPaidUser(context)) {
                                // Upgrade destinations are kept only for users who are not paid.
                                continue;
                            }
                        }

                        // Tag the nav item with the name of its navigation group
                        navigationItemAsset.getExtraBundle().putString(
                                KEY_NAVIGATION_GROUP_NAME, navigationGroupAsset.getName());

                        // Items are keyed by their own id, not by their position in the group.
                        resultMap.put(navigationItemAsset.getId(), navigationItemAsset);
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Loads the app dashboard behind the item's resource id and shows it when it is not hidden
     * until purchase, or is free, or is premium purchased; a missing dashboard gives false. Only
     * on true does it write the dashboard name into the item's extra bundle under
     * key_dashboard_name, so calling it changes the item.
     */
    private boolean shouldDisplayDashboard(@NonNull Context context,
                                           @NonNull NavigationItemAsset navigationItemAsset) {
        boolean display = false;
        final AppDashboardAsset appDashboardAsset = AssetHelper.loadAppDashboardAsset(context, navigationItemAsset.getResourceId());
        if (appDashboardAsset != null) {
            if (!appDashboardAsset.getHiddenShowOnPurchase() ||
                    appDashboardAsset.isPurchaseOrderFree(context) ||
                    appDashboardAsset.isPurchaseOrderPremiumPurchased()) {
                display = true;
                // Store the dashboard name on the nav item
                navigationItemAsset.getExtraBundle().putString(
                        "key_dashboard_name", appDashboardAsset.getName());
            }
        }
        return display;
    }
}
