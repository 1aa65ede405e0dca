/*
 * Lists inbox messages in a vertical RecyclerView, starting at an offset taken from the navigation
 * asset, with swipe-to-dismiss and a placeholder for an empty list. The adapter is built in
 * onCreate and outlives each view, while onViewCreated builds the data observer, the list and the
 * swipe handling. The observer is registered in onResume and removed in onPause, so the
 * placeholder is updated only while the fragment is resumed. Each resume reloads the messages
 * through MessageHelper and then broadcasts that message status changed.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.adapter.MessageStreamAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class MessageStreamFragment extends BaseFragment {
    /**
     * Key in the navigation asset's extra bundle giving how many leading messages to skip; when
     * the key is absent, getInt yields 0 and the full list is shown.
     */
    public static final String KEY_STARTING_INDEX = "key_starting_index";

    private View mBlankStateHolder;

    private MessageStreamAdapter mAdapter;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    private RecyclerView mRecyclerView;

    /**
     * Static accessors that the anonymous observer and swipe callback use to read this fragment's
     * fields.
     */
    private static MessageStreamAdapter getAdapter(MessageStreamFragment instance) {
        return instance.mAdapter;
    }

    private static View getBlankStateHolder(MessageStreamFragment instance) {
        return instance.mBlankStateHolder;
    }

    private static RecyclerView getRecyclerView(MessageStreamFragment instance) {
        return instance.mRecyclerView;
    }

    /**
     * Fetches messages through MessageHelper and, in the callback, hands the adapter the slice
     * from the starting index onward.
     */
    private void reloadMessages() {
        Debug.v();
        MessageHelper.loadMessages(
                mContext,
                true,
                (messages, isMock, lastUpdateTimestamp) -> {
                    Debug.v();

                    ArrayList adapterMessages = new ArrayList<>();

                    if (mAdapter != null) {
                        // For example, with 5 messages and a starting index of 2, subList(2, 5)
                        // shows the last three; an index of 5 or more skips the copy and passes an
                        // empty list, so the adapter is still cleared.
                        int startingIndex = mNavigationItemAsset.getExtraBundle().getInt(KEY_STARTING_INDEX);
                        if (startingIndex < messages.size()) {
                            adapterMessages.addAll(messages.subList(startingIndex, messages.size()));
                        }

                        mAdapter.updateMessages(adapterMessages);
                    }

                    // Sent on every load, including when the adapter is null and nothing is shown.
                    MessageHelper.sendBroadcastForMessageStatusChanged(mContext);
                });
    }

    @NonNull
    public static MessageStreamFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        MessageStreamFragment fragment = new MessageStreamFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Created once per fragment instance rather than per view, so it survives view destruction
        // and is reattached in onViewCreated.
        mAdapter = new MessageStreamAdapter(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mView = inflater.inflate(R.layout.fragment_message_stream, container, false);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume: RecyclerView.Adapter throws
        // IllegalStateException when the same observer is registered twice, so removing it here
        // keeps the next resume from registering it a second time.
        mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        setToolbarTitle(mContext.getString(R.string.notifications));

        // Reload the adapter
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        // Runs after the observer is registered, so the adapter update from this load toggles the
        // placeholder; the observer itself comes from onViewCreated, which precedes onResume.
        reloadMessages();

        // Track analytics
        Analytics.trackEvent(getString(R.string.event_viewed_message_stream));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mBlankStateHolder = mView.findViewById(R.id.blank_state_holder);

        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            private void setBlankStateVisibility() {
                // Hides the placeholder while the adapter has messages and shows it otherwise;
                // only change, insert and remove notifications re-check it, so item-changed or
                // moved notifications leave it as it is.
                getBlankStateHolder(MessageStreamFragment.this).setVisibility(getAdapter(MessageStreamFragment.this).hasMessages() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onChanged() {
                setBlankStateVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                setBlankStateVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                setBlankStateVisibility();
            }
        };

        // Init the recycler view and adapter
        mRecyclerView = mView.findViewById(R.id.recycler_view);

        // Prepare layout manager
        mRecyclerView.setLayoutManager(
                new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

        // Setup the main adapter
        mRecyclerView.setAdapter(mAdapter);

        // Handle swipe to dismiss
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Allows no drag directions; a swipe in either horizontal direction dismisses the
                // item.
                return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                Debug.v();
                // Reordering is not supported, so every move is refused.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                Debug.v();
                // Passes the swiped position, the list and the host activity's coordinator layout
                // to the adapter; the cast requires mContext to be a BaseActivity, otherwise it
                // throws ClassCastException.
                getAdapter(MessageStreamFragment.this).onItemDismiss(
                        viewHolder.getBindingAdapterPosition(),
                        getRecyclerView(MessageStreamFragment.this),
                        ((BaseActivity) mContext).getCoordinatorLayout());
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }
}
