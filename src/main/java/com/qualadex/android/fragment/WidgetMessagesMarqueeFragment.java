package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetMessagesMarqueeAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetMessagesMarqueeConfig;

import java.util.ArrayList;

/**
 * Dashboard widget showing recent messages as a paged marquee, hidden when there are none or the
 * latest is too old.
 */
public class WidgetMessagesMarqueeFragment extends WidgetBaseFragment {

    /**
     * At most this many messages are paged in the marquee; any more make the header appear linking
     * to the full list.
     */
    private static final int MESSAGES_LIMIT = 4;

    private TabLayout mTabLayout;

    private WidgetMessagesMarqueeAdapter mWidgetMessagesMarqueeAdapter;

    private View mHeader;

    public static WidgetMessagesMarqueeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetMessagesMarqueeFragment fragment = new WidgetMessagesMarqueeFragment();

        WidgetBaseFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWidgetMessagesMarqueeAdapter = new WidgetMessagesMarqueeAdapter(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_messages_marquee, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadMessages();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hide widget until messages are loaded
        view.setVisibility(View.GONE);

        // Hide default title
        view.findViewById(R.id.title).setVisibility(View.GONE);

        // Show view all text to match other widgets
        final View viewAll = view.findViewById(R.id.view_all);
        viewAll.setContentDescription("Messages widget view all");
        viewAll.setVisibility(View.VISIBLE);

        // Handle tapping on header to go to full messages view
        mHeader = view.findViewById(R.id.header);
        mHeader.setOnClickListener(v -> MessageHelper.openMessages(mContext, 4));

        final ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mWidgetMessagesMarqueeAdapter);
        // Pages hold at most four messages, so one offscreen page keeps the next swipe ready
        // without keeping every page alive.
        viewPager.setOffscreenPageLimit(1);
        mTabLayout = view.findViewById(R.id.page_indicator);
        // The tab layout only serves as a page indicator, so tabs need no text.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, viewPager, (tab, position) -> {
            // Do nothing
        });
        tabLayoutMediator.attach();
    }

    /**
     * Loads messages and sets up the marquee adapter with the messages to display.
     */
    private void reloadMessages() {
        Debug.v();

        // Load messages
        MessageHelper.loadMessages(mContext, true, ((messageAssets, hasUnreadMessages, daysSinceLastMessage) -> {
            Debug.v("Messages loaded: %d, hasUnreadMessages: %b, daysSinceLastMessage: %s", messageAssets.size(), hasUnreadMessages, daysSinceLastMessage);

            // Get widget config to show or hide the marquee depending on the configured number of days since the last message
            WidgetMessagesMarqueeConfig marqueeConfig = null;
            try {
                // A missing or malformed config is logged and treated as unconfigured rather than
                // hiding the widget.
                marqueeConfig = AssetFactory.createAssetFromResponse(WidgetMessagesMarqueeConfig.class, mDashboardWidgetAsset.getConfig());
                Debug.v("widgetMessagesMarqueeConfig: %s", marqueeConfig);
            } catch (Exception ex) {
                Debug.w(ex);
            }

            // If not configured, show messages marquee forever
            final long configDaysAfter = (marqueeConfig != null && marqueeConfig.days_until_disappear > 0) ? marqueeConfig.days_until_disappear : Long.MAX_VALUE;

            // Show marquee if we have a list of messages, and they are recent enough
            boolean displayMessages = messageAssets.size() > 0 && daysSinceLastMessage < configDaysAfter;
            Debug.v("displayMessages: %b", displayMessages);

            // Show or hide widget depending on if there are messages received recently enough
            mView.setVisibility(displayMessages ? View.VISIBLE : View.GONE);

            // Only show the header when there are more messages than our limit
            mHeader.setVisibility((messageAssets.size() > MESSAGES_LIMIT) ? View.VISIBLE : View.GONE);

            // Only show page indicator if there is more than one message
            mTabLayout.setVisibility((messageAssets.size() > 1) ? View.VISIBLE : View.GONE);

            // Set the adapter's messages, limited to MESSAGES_LIMIT
            final ArrayList messages = (messageAssets.size() > MESSAGES_LIMIT) ? new ArrayList<>(messageAssets.subList(0, MESSAGES_LIMIT)) : messageAssets;
            mWidgetMessagesMarqueeAdapter.refreshMessages(messages);
        }));
    }

}
