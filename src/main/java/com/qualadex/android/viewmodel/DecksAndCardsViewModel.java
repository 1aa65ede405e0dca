/*
 * Loads the decks attached to one dashboard widget, then fills each deck with its cards through
 * one card query per deck. With no widget set, doWork returns an empty list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;

import java.util.ArrayList;

public class DecksAndCardsViewModel extends BaseViewModel<ArrayList<DeckAsset>> {
    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public ArrayList<DeckAsset> doWork(@NonNull Context context) {
        Debug.v();

        ArrayList<DeckAsset> deckAssets = new ArrayList<>();
        if (mDashboardWidgetAsset != null) {
            // The loaded list replaces the empty default, and each deck in it is then updated in
            // place to carry its cards.
            deckAssets = AssetHelper.loadDashboardWidgetsDecks(context, mDashboardWidgetAsset.getId());

            // Load cards...
            for (DeckAsset deckAsset : deckAssets) {
                deckAsset.setCards(AssetHelper.loadCardAssets(context, deckAsset.getId()));
            }
        }
        Debug.v("deckAssets: %s", deckAssets);
        return deckAssets;
    }
}
