/*
 * Builds a wall of decks, each a tappable header above a horizontally scrolling row of cards.
 * onCreate obtains a fragment-scoped DecksAndCardsViewModel, hands it the widget asset and
 * observes its data with the fragment as lifecycle owner. onResume asks the model to load, and
 * each list it emits goes to createDecksAndCards. That method uses the container found in
 * onViewCreated: it clears the container and adds one row per deck that has cards. Each row's
 * header opens the deck and logs a viewed-widget event with dashboard, widget and deck properties.
 * Each row's RecyclerView gets a start snap helper and a CardsAdapter.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CardsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.DecksAndCardsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Widget Decks Fragment.
 */
public class WidgetDeckFragment extends WidgetBaseFragment {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance survives
     * configuration changes; it is public, so other code can reach it.
     */
    public DecksAndCardsViewModel mDecksAndCardsViewModel;

    /**
     * Parent for the deck rows; assigned in onViewCreated, then emptied and refilled on every data
     * emission.
     */
    private ViewGroup mDecksContainer;

    public static WidgetDeckFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        final WidgetDeckFragment fragment = new WidgetDeckFragment();
        WidgetBaseFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Passing the fragment as owner retains the model across configuration changes and returns
        // the existing instance when one is already there.
        mDecksAndCardsViewModel = new ViewModelProvider(this).get(DecksAndCardsViewModel.class);
        mDecksAndCardsViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // The fragment, not its view, owns this observer, so emissions rely on mDecksContainer
        // already having been assigned in onViewCreated.
        mDecksAndCardsViewModel.getData().observe(this, this::createDecksAndCards);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_deck, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the decks refresh when the user comes back to the dashboard.
        mDecksAndCardsViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs the shared widget setup first, then looks up the container that createDecksAndCards
        // fills.
        setupView();

        mDecksContainer = mView.findViewById(R.id.decks_container);
    }

    /**
     * Create the UI with a wall of decks and cards.
     * @param decks An array of decks, which contains several cards.
     */
    private void createDecksAndCards(@NonNull final ArrayList<DeckAsset> decks) {
        Debug.v();

        // Clearing first keeps repeated emissions, such as one per resume, from stacking duplicate
        // rows.
        mDecksContainer.removeAllViews();

        for (final DeckAsset deckAsset : decks) {
            Debug.v("deckAsset: %s", deckAsset);

            // Only show the deck if it has one or more cards
            if (deckAsset.getCards().size() > 0) {
                final View deckView = LayoutInflater.from(mContext).inflate(R.layout.widget_deck_view, mDecksContainer, false);

                // Make the deck header tappable
                final ViewGroup header = deckView.findViewById(R.id.header);

                // Set title
                final TextView title = deckView.findViewById(R.id.title);
                title.setText(deckAsset.getTitle());

                // Show view all text
                final View viewAll = deckView.findViewById(R.id.view_all);
                // The row layout's view-all text is forced visible for every deck shown.
                viewAll.setVisibility(View.VISIBLE);

                // When we tap on a deck header, open the deck
                header.setOnClickListener(v -> {
                    Debug.v();
                    // The deck opens first, and the analytics event below is recorded after it on
                    // each tap.
                    Utils.openDeckAsset(mContext, deckAsset);

                    // Analytics
                    final HashMap<String, String> properties = new HashMap<>();

                    // Navigation item properties
                    properties.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
                    // Every property key is a string resource and every value a string, so numeric
                    // ids are converted with String.valueOf.
                    properties.put(mContext.getString(R.string.property_dashboard_title), mNavigationItemAsset.getName());

                    // Dashboard Widget properties
                    properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
                    // The widget's type and title sit next to its id, so the event can be grouped
                    // by widget kind as well as by instance.
                    properties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                    properties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

                    // DeckAsset properties
                    properties.put(mContext.getString(R.string.property_deck_id), String.valueOf(deckAsset.getId()));
                    // The deck type is sent as well, so decks with the same title but different
                    // types can be told apart.
                    properties.put(mContext.getString(R.string.property_deck_title), deckAsset.getTitle());
                    properties.put(mContext.getString(R.string.property_deck_type), deckAsset.getDeckType());
                    // The event name is the shared viewed-widget event; the properties above
                    // identify which dashboard, widget and deck were tapped.
                    Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), properties);
                });

                // Add card slider to layout
                final RecyclerView cardSlider = deckView.findViewById(R.id.recycler_view);
                // Lets accessibility services announce each slider by its deck title.
                cardSlider.setContentDescription(deckAsset.getTitle());
                // Horizontal and not reversed, so the cards run left to right in adapter order.
                cardSlider.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                // A RecyclerView accepts one snap helper, so each slider gets its own; it aligns
                // the card nearest the start after a fling.
                new StartSnapHelper().attachToRecyclerView(cardSlider);
                // The adapter receives the navigation item and widget asset along with the deck,
                // so the cards have the same context the header uses.
                cardSlider.setAdapter(new CardsAdapter(mContext, mNavigationItemAsset, deckAsset, mDashboardWidgetAsset));

                mDecksContainer.addView(deckView);
            }
        }
    }

}
