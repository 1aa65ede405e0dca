/*
 * Dialog that lets the active user reorder the tabs shown on the dashboard by long-press dragging,
 * then save or reset that order. onCreate loads navigation items through
 * BottomNavigationViewModel, and each delivery rebuilds mBottomNavigationItemsAssets, keeping only
 * tabs supported inside the dashboard and, for progress destinations, only when the purchase data
 * lists "Progress". The adapter and ItemTouchHelper built in onViewCreated reorder that same list
 * in place while dragging. Save stores the tab ids as a JSON array under a per-user preference key
 * and reset removes that key; both log an analytics event, notify observers of the user content
 * URI and close the dialog.
 */
package com.qualadex.android.dialog;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.adapter.ItemTouchHelperAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DashboardConfigurationDialogFragment extends BaseDialogFragment implements
    View.OnClickListener {

    /**
     * %1$d is filled with the user id, e.g. user 42 gives "configure_dashboard_tabs_user_42"; the
     * stored value is the JSON array of tab ids written on save.
     */
    public static final String SHARED_PREFS_CONFIGURE_DASHBOARD_TABS_USER_X =
        "configure_dashboard_tabs_user_%1$d";
    public static final String SHARED_PREFS_CONFIGURE_DASHBOARD_TABS_DISMISSED_USER_X =
        "configure_dashboard_tabs_dismissed_user_%1$d";

    private BottomNavigationViewModel mBottomNavigationViewModel;

    private ItemAdapter mItemAdapter;

    /**
     * The one list shared by updateData, the adapter, the drag callbacks and save; its order is
     * exactly the order that gets saved.
     */
    private final ArrayList<NavigationItemAsset> mBottomNavigationItemsAssets = new ArrayList<>();

    /**
     * Set in onCreate from the active user and used to build the per-user preference key.
     */
    private int mUserId;

    public static DashboardConfigurationDialogFragment newInstance() {
        Debug.v();
        return new DashboardConfigurationDialogFragment();
    }

    private void notifyHomeWidgetActivityToReload() {
        Debug.v();

        // Notify so content provider will be updated
        ContentResolver resolver = mContext.getContentResolver();
        // Passing a null observer notifies every ContentObserver registered for the user URI,
        // which is how other screens learn the tab order changed.
        resolver.notifyChange(DatabaseContract.User.CONTENT_URI, null);
    }

    /**
     * The LinkedHashMap keeps its insertion order, so tabs start out in the order the view model
     * supplied them.
     */
    private void updateData(LinkedHashMap<Integer, NavigationItemAsset> data) {
        Debug.v();

        // Each new delivery replaces the list, so any unsaved drag order is dropped.
        mBottomNavigationItemsAssets.clear();

        for (Map.Entry<Integer, NavigationItemAsset> entry : data.entrySet()) {
            NavigationItemAsset navigationItemAsset = entry.getValue();
            Debug.v("navigationItemAsset: %s", navigationItemAsset);

            // Only allow tabs that will function in dashboard tabs
            if (NavigationDestination.isNavigationItemSupportedInsideTab(navigationItemAsset.getNavigationDestination())) {
                // Only add progress tab if user is opted into progress
                if ("progress".equals(navigationItemAsset.getNavigationDestination()) ||
                    "progress_grouping".equals(
                        navigationItemAsset.getNavigationDestination())) {
                    // Check purchase order for progress features
                    PurchaseOrderHelper purchaseOrderHelper = PurchaseOrderHelper.getInstance(mContext);
                    // Both progress destinations are shown only when the purchase data includes
                    // the "Progress" feature; getPurchaseData must return non-null here.
                    if (purchaseOrderHelper.getPurchaseData().purchasedFeatures.contains("Progress")) {
                        mBottomNavigationItemsAssets.add(entry.getValue());
                    }
                } else {
                    mBottomNavigationItemsAssets.add(entry.getValue());
                }
            }
        }

        // LiveData delivers to this observer only once the fragment is started, which comes after
        // onViewCreated has created mItemAdapter.
        mItemAdapter.notifyDataSetChanged();
    }

    /**
     * Callback interface for when clicking a button in this {@link BaseDialogFragment}.
     *
     * @param view current view
     */
    @Override
    public void onClick(final View view) {
        Debug.v();

        final int id = view.getId();

        if (id == R.id.save) {
            // Get order of ids and names
            ArrayList<Integer> navigationItemAssetIds = new ArrayList<>();
            ArrayList<String> navigationItemAssetNames = new ArrayList<>();
            for (NavigationItemAsset navigationItemAsset : mBottomNavigationItemsAssets) {
                Debug.v("navigationItemAssetId: %d", navigationItemAsset.getId());
                navigationItemAssetIds.add(navigationItemAsset.getId());
                navigationItemAssetNames.add(navigationItemAsset.getName());
            }

            Debug.v("ids: %s", navigationItemAssetIds);
            // Ids are serialised in list order, e.g. tabs with ids 3, 1 and 7 in that order give
            // "[3,1,7]".
            String idsOrder = new Gson().toJson(navigationItemAssetIds);
            String namesOrder = new Gson().toJson(navigationItemAssetNames);

            // Save new order object
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // commit writes synchronously, so the new order is already stored when the change
            // notification below makes other screens reload.
            preferences.edit().putString(
                String.format(Locale.getDefault(), SHARED_PREFS_CONFIGURE_DASHBOARD_TABS_USER_X,
                    mUserId), idsOrder).commit();

            // Both the id order and the name order are sent, so the analytics event shows the
            // saved order in a readable form.
            HashMap<String, String> analyticsProperties = new HashMap<>();
            analyticsProperties.put(mContext.getString(R.string.property_dashboard_tabs_order_ids),
                idsOrder);
            analyticsProperties.put(mContext.getString(R.string.property_dashboard_tabs_order_names),
                namesOrder);

            Analytics
                .trackEvent(mContext.getString(R.string.event_saved_dashboard_tabs), analyticsProperties);

            notifyHomeWidgetActivityToReload();

            dismiss();
        } else if (id == R.id.reset) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Removing the key leaves no custom order stored for this user; the write is
            // synchronous for the same reason as on save.
            preferences.edit().remove(String.format(Locale.getDefault(),
                DashboardConfigurationDialogFragment.SHARED_PREFS_CONFIGURE_DASHBOARD_TABS_USER_X,
                mUserId)).commit();

            HashMap<String, String> analyticsProperties = new HashMap<>();

            // The reset event carries an empty property map.
            Analytics
                .trackEvent(mContext.getString(R.string.event_reset_dashboard_tabs_configuration), analyticsProperties);

            notifyHomeWidgetActivityToReload();

            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mUserId = UserHelper.getActiveUser(mContext);

        // Scoping the view model to this dialog keeps it across configuration changes for as long
        // as the fragment lives.
        mBottomNavigationViewModel = new ViewModelProvider(this).get(BottomNavigationViewModel.class);

        // The observer is tied to the fragment's lifecycle rather than its view's, so it stays
        // registered across view recreation.
        mBottomNavigationViewModel.getData().observe(this, data -> updateData(data));

        mBottomNavigationViewModel.loadData(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull final LayoutInflater inflater,
        @Nullable final ViewGroup container,
        final Bundle savedInstanceState) {
        Debug.v();

        return inflater.inflate(R.layout.dialog_dashboard_configuration, container);
    }

    @Override
    public void onViewCreated(
        @NonNull final View view,
        @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        view.findViewById(R.id.reset).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);

        mItemAdapter = new ItemAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL,
            false));
        recyclerView.setAdapter(mItemAdapter);

        // Dragging starts on long press and swiping is turned off, so items can be reordered but
        // never removed.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            /**
             * Move animation between items.
             *
             * @param recyclerView current recycler view
             * @param viewHolder source recycler view holder
             * @param targetViewHolder target recycler view holder
             * @return {@code true} if handled
             */
            @Override
            public boolean onMove(
                @NonNull final RecyclerView recyclerView,
                final RecyclerView.ViewHolder viewHolder,
                @NonNull final RecyclerView.ViewHolder targetViewHolder) {
                // Returning true tells ItemTouchHelper the move was applied, so the dragged item
                // keeps following the finger.
                mItemAdapter.onItemMove(viewHolder.getBindingAdapterPosition(),
                    targetViewHolder.getBindingAdapterPosition());

                return true;
            }

            @Override
            public int getMovementFlags(
                @NonNull final RecyclerView recyclerView,
                final RecyclerView.ViewHolder viewHolder) {
                // Set movement flags (drag up/down)
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder,
                final int direction) {
                // No-op
            }

            @Override
            public void onSelectedChanged(
                final RecyclerView.ViewHolder viewHolder,
                final int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The card is highlighted only when a drag begins; clearView undoes it when the
                // drag ends or is cancelled.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    mItemAdapter.onItemSelected(viewHolder);
                }
            }

            @Override
            public void clearView(
                @NonNull final RecyclerView recyclerView,
                @NonNull final RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                mItemAdapter.onClearView(viewHolder);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    //region Inner classes

    /**
     * Displays the dashboard tabs and lets them be reordered by dragging.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> implements
        ItemTouchHelperAdapter {

        public ItemAdapter() {
            Debug.v();
        }

        @Override
        public void onItemDismiss(
            final int position,
            final RecyclerView recyclerView,
            final CoordinatorLayout coordinatorLayout) {
            // No-op
        }

        @Override
        public void onItemMove(
            final int fromPosition,
            final int toPosition) {
            Debug.v("swapping: (fromPosition: %d, toPosition: %d)", fromPosition, toPosition);

            // Repeated adjacent swaps move one item and shift the ones between it and the target,
            // e.g. [A,B,C,D] from 0 to 2 becomes [B,A,C,D] and then [B,C,A,D], which matches what
            // notifyItemMoved animates.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mBottomNavigationItemsAssets, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mBottomNavigationItemsAssets, i, i - 1);
                }
            }

            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemSelected(final RecyclerView.ViewHolder viewHolder) {
            ItemHolder itemHolder = (ItemHolder) viewHolder;
            // The dragged card turns semi-transparent and rises to default_elevation; onClearView
            // brings back full opacity and elevation_small.
            itemHolder.cardView.setAlpha(0.7f);
            itemHolder.cardView.setCardElevation(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.default_elevation));
        }

        @Override
        public void onClearView(RecyclerView.ViewHolder viewHolder) {
            ItemHolder itemHolder = (ItemHolder) viewHolder;
            itemHolder.cardView.setAlpha(1.0f);
            itemHolder.cardView.setCardElevation(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.elevation_small));
        }

        @Override
        public void onBindViewHolder(
            @NonNull final ItemAdapter.ItemHolder holder,
            final int position) {
            Debug.v();

            // Positions index the shared list directly, so it must not change without the adapter
            // being notified.
            NavigationItemAsset navigationItemAsset = mBottomNavigationItemsAssets.get(position);

            holder.title.setText(navigationItemAsset.getName());
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            Debug.v();

            // attachToRoot is false because the RecyclerView attaches item views itself.
            View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_dashboard_widget_configuration, parent, false);

            return new ItemHolder(view);
        }

        @Override
        public int getItemCount() {
            return mBottomNavigationItemsAssets.size();
        }

        /**
         * Caches the card and title views so binding does not search the layout again.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {

            CardView cardView;
            TextView title;

            ItemHolder(@NonNull final View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.card);
                title = itemView.findViewById(R.id.title);
            }
        }
    }

    //endregion
}
