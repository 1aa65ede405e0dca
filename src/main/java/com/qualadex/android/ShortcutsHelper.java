/*
 * Rebuilds the launcher's dynamic shortcuts from the navigation items in the navigation group
 * named "shortcuts". Each item becomes one ShortcutInfo with its name as label, an optional rank
 * and icon, and a deep-link intent. The collected list then replaces the full set of dynamic
 * shortcuts, so if the group is missing an empty list is set and any earlier shortcuts are
 * cleared.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages dynamic shortcuts for the app.
 */

public class ShortcutsHelper {

    /**
     * Action set on every shortcut intent, alongside the item's deep-link uri.
     */
    public static final String ACTION = "com.qualadex.agnpcertification.shortcuts";

    public static void updateShortcuts(@NonNull Context context) {
        Debug.v();
        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip the whole update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return;
            }

            // Load shortcut items
            final List<ShortcutInfo> shortcutItems = new ArrayList<>();
            final BaseAsset shortcutsNavigationGroup = AssetHelper.loadNavigationGroupByName(context, "shortcuts");
            if (shortcutsNavigationGroup != null) {
                ArrayList<NavigationItemAsset> navigationItems = AssetHelper.loadNavigationItemsByGroupId(context, shortcutsNavigationGroup.getId(), null);
                for (NavigationItemAsset item : navigationItems) {
                    Debug.v("Creating shortcut for navigation item: %s", item);
                    // The shortcut id is the item id as a string, so the same item keeps the same
                    // shortcut id on every rebuild.
                    final ShortcutInfo.Builder itemBuilder = new ShortcutInfo.Builder(context, String.valueOf(item.getId()));

                    // Short label
                    itemBuilder.setShortLabel(item.getName());

                    // Rank
                    if (item.getOrder() > 0) {
                        // Rank is set only for a positive order; an order of 0 or below leaves the
                        // builder's default rank.
                        itemBuilder.setRank(item.getOrder());
                    }

                    // Icon
                    final int navigationIconId = item.getNavigationIconId();
                    if (navigationIconId != 0) {
                        // The drawable is found by name, e.g. icon id 7 looks up "nav_icon_7"; a
                        // zero from either the item or the lookup means no icon is set.
                        final int resourceId = Utils.getResourceDrawableFromString(context, "nav_icon_" + navigationIconId);
                        if (resourceId != 0) {
                            itemBuilder.setIcon(Icon.createWithResource(context, resourceId));
                        }
                    }

                    // Intent
                    final Intent itemIntent = new Intent(ACTION, Utils.createDeeplinkUri(item));
                    itemBuilder.setIntent(itemIntent);

                    shortcutItems.add(itemBuilder.build());
                }
            }

            // Set shortcut items
            shortcutManager.setDynamicShortcuts(shortcutItems);
        }
    }

}
