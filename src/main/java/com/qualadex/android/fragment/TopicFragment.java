/*
 * Shows one topic asset and its subtopics, and keeps that topic's viewed state, analytics, tours
 * and menu in step with it. In onCreate a TopicViewModel is seeded with mAsset cast to TopicAsset,
 * and each topic it delivers goes to updateUI(TopicAsset). That method stores the topic, refreshes
 * the header and menu through the no-argument updateUI, fills the adapter, opens the next subtopic
 * along the topic's subtopic path, and fires a viewed event. The nesting level and the embedded
 * flag are read from the navigation item's extra bundle. The level picks the layout, top margin
 * and toolbar visibility, and embedded mode drops the floating menu and the toolbar title.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.TourHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.adapter.TopicAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.TopicViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicFragment extends BasePagerFragment implements CustomCoordinatorLayout.ViewActions, TopicAdapter.UiUpdate {

    /**
     * Int key in the navigation item's extra bundle giving nesting depth. At 0 the top-level
     * layout is used; 1 and above use the nested layout with a top margin. The value is also
     * passed on when a child subtopic is opened.
     */
    public static final String EXTRA_TOPIC_LEVELS = "extra_topic_levels";
    /**
     * Boolean key in the extra bundle; when true there is no toolbar title and no coordinator
     * menu, and the list gets bottom padding.
     */
    public static final String KEY_EMBEDDED = "key_embedded";

    /**
     * Parcelable keys in the extra bundle, read only by sendAnalytics to report where the topic
     * was opened from.
     */
    public static final String KEY_SOURCE_ASSET = "key_source_asset";
    public static final String KEY_SOURCE_CATEGORY = "key_source_category";

    private View mHeaderClose;
    private ContentWebView mHeaderTitle;

    private CustomCoordinatorLayout mCustomCoordinatorLayout;
    private RecyclerView mRecyclerView;

    /**
     * Created in onCreate with this fragment as owner; its data drives updateUI(TopicAsset).
     */
    private TopicViewModel mTopicViewModel;

    /**
     * Null until the view model first delivers data, which is why most UI paths check it before
     * use.
     */
    private TopicAsset mTopicAsset;
    private TopicAdapter mAdapter;
    /**
     * Set in onCreate, so it is ready before onCreateView, onViewCreated and onResume read it.
     */
    private int mLevels;
    private boolean mIsEmbedded;

    /**
     * When the extra bundle holds no topic, a stub carrying only the navigation item's resource id
     * is built so the view model has something to load. Both nav buttons are off and the index is
     * 0.
     */
    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        Bundle bundle = navigationItemAsset.getExtraBundle();
        TopicAsset topicAsset = bundle.getParcelable("key_extra_bundle_asset");

        // If the topic isn't saved separately, create one from the id we have.
        if (topicAsset == null) {
            topicAsset = new TopicAsset();
            topicAsset.setId(navigationItemAsset.getResourceId());
        }

        return newInstance(navigationItemAsset, topicAsset, false, false, 0);
    }

    /**
     * Sends nothing unless a context exists, the topic is non-null and the fragment is resumed, so
     * a call made before onResume is dropped. Category fields are added only for a positive
     * category id, and parent, path and root fields only for a non-zero parent id. Parent and root
     * titles are loaded from storage and are skipped when the load returns null.
     */
    private void sendAnalytics(@StringRes int eventName, TopicAsset topicAsset) {
        Debug.v();

        if (mContext != null && topicAsset != null && isResumed()) {
            HashMap<String, String> properties = new HashMap<>();

            // Main Asset.
            properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(topicAsset.getId()));
            properties.put(mContext.getString(R.string.property_asset_type), topicAsset.getType());
            properties.put(mContext.getString(R.string.property_asset_title), topicAsset.getTitle());

            // Category (optional).
            int categoryId = topicAsset.getCategoryId();
            if (categoryId > 0) {
                properties.put(mContext.getString(R.string.property_category_id), String.valueOf(categoryId));
                String categoryName = topicAsset.getCategoryName();
                if (!TextUtils.isEmpty(categoryName)) {
                    properties.put(mContext.getString(R.string.property_category_name), categoryName);
                }
            }

            // Parent Asset (optional).
            int parentId = topicAsset.getParentId();
            if (parentId != 0) {
                properties.put(mContext.getString(R.string.property_parent_asset_id), String.valueOf(parentId));

                TopicAsset parentTopicAsset = AssetHelper.loadTopicAsset(mContext, parentId);
                if (parentTopicAsset != null) {
                    properties.put(mContext.getString(R.string.property_parent_asset_title), String.valueOf(parentTopicAsset.getTitle()));
                }

                // Path and root (optional).
                String path = topicAsset.getPath();
                properties.put(mContext.getString(R.string.property_asset_path), path);

                // The root is the first id in the parsed path; for example, a path that parses to
                // [10, 25, 40] reports root id 10. An empty list adds no root fields.
                ArrayList<Integer> ids = TopicAsset.getPathAsList(path);
                if (ids.size() != 0) {
                    int rootId = ids.get(0);
                    properties.put(mContext.getString(R.string.property_root_asset_id), String.valueOf(rootId));

                    TopicAsset rootTopicAsset = AssetHelper.loadTopicAsset(mContext, rootId);
                    if (rootTopicAsset != null) {
                        properties.put(mContext.getString(R.string.property_root_asset_title), String.valueOf(rootTopicAsset.getTitle()));
                    }
                }
            }

            // Learning Module (optional). Will override parent asset if it exists.
            String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (NavigationDestination.isLearningModule(navigationDestination)) {
                String learningModuleId = mNavigationItemAsset.getExtraSource();

                properties.put(mContext.getString(R.string.property_parent_asset_type), "LearningModule");
                properties.put(mContext.getString(R.string.property_parent_asset_id), learningModuleId);
            }

            // Source Asset and Category (optional).
            Bundle bundle = mNavigationItemAsset.getExtraBundle();
            BaseAsset sourceAsset = bundle.getParcelable(KEY_SOURCE_ASSET);
            if (sourceAsset != null) {
                properties.put(mContext.getString(R.string.property_source_id), String.valueOf(sourceAsset.getId()));
                properties.put(mContext.getString(R.string.property_source_type), sourceAsset.getType());
            }
            CategoryAsset sourceCategory = bundle.getParcelable(KEY_SOURCE_CATEGORY);
            if (sourceCategory != null) {
                properties.put(mContext.getString(R.string.property_source_category_id), String.valueOf(sourceCategory.getId()));
                properties.put(mContext.getString(R.string.property_source_category), sourceCategory.getName());
            }

            // Fire event.
            Analytics.trackEvent(mContext.getString(eventName), properties);
        }
    }

    /**
     * setupMenu must run first because it registers this fragment as the ViewActions handler
     * before the asset and sync state are applied. The primary button shows the done icon on the
     * last pager page and next otherwise. For example, with mSize 5 and mIndex 4, 5 == 4 + 1, so
     * done is shown.
     */
    private void setupMenu(int type, String group, boolean setupBtnNavNext, boolean setupBtnSecondary) {
        Debug.v("MenuType: %s, MenuGroupName: %s, setupNavigation: %s, setupPrimaryAction: %s", type, group, setupBtnNavNext, setupBtnSecondary);

        // Tell the menu about it and pass-in all TopicFragment instance
        // methods in need using the ViewActions interface.
        mCustomCoordinatorLayout.setupMenu(type, group, this);

        // Update the menu with the asset, sync state and an alternate shared asset if applicable.
        mCustomCoordinatorLayout.setSyncableAsset(mTopicAsset, mNavigationItemAsset, null);

        if (setupBtnNavNext && mPagerNavigationCallbacks != null) {
            boolean isLastModel = (mSize == mIndex + 1);
            mCustomCoordinatorLayout.updateButtonPrimary(isLastModel ? R.drawable.ic_menu_done : R.drawable.ic_menu_next, true);
        }

        if (setupBtnSecondary) {
            AssetAssociable assetAssociable = mTopicAsset.getAssetAssociablePrimary();
            mCustomCoordinatorLayout.updateButtonSecondary(assetAssociable);
        }
    }

    /**
     * Returns at once when not resumed. Otherwise it saves a new viewed state on every call. The
     * title stays null except for case studies, and it is applied only when not embedded.
     */
    private void updateActionBar() {
        Debug.v();
        Debug.v("visible: %b, topic: %s", isResumed(), mTopicAsset);

        if (!isResumed()) {
            return;
        }

        // Update topic state. It will also mark itself as viewed.
        String title = null;
        if (mTopicAsset != null) {
            updateTopicState(mContext, mTopicAsset);

            if ("Case Study".equals(mTopicAsset.getTopicType())) {
                title = getString(R.string.case_studies);
            }
        }

        if (!mIsEmbedded) {
            setToolbarTitle(title);
        }
    }

    /**
     * Each call saves a fresh state record stamped with the current time and the status viewed.
     */
    private void updateTopicState(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        Debug.v("topicAsset: %s", topicAsset.getTitle());

        TopicState topicState = new TopicState();
        topicState.setMobileCreatedAt(System.currentTimeMillis());
        topicState.setTopicId(topicAsset.getId());
        topicState.setStatus("viewed");

        AssetHelper.saveState(context, topicState);
    }

    /**
     * Observer for the view model. The topic is stored and the views refreshed before the adapter
     * gets the data. Then, for each direct subtopic that lies on the subtopic path and is not its
     * last entry, the next id in the path is opened. The return below leaves the whole method, so
     * the viewed analytics at the end is skipped in that case.
     */
    private void updateUI(TopicAsset topic) {
        mTopicAsset = topic;

        updateUI();

        // Update our adapter as well as checking if we have any initially expanded subtopics.
        mAdapter.updateData(mTopicAsset);

        ArrayList<Integer> subTopicPath = TopicAsset.getPathAsList(mTopicAsset.getSubTopicPath());
        if (subTopicPath.size() != 0) {
            for (TopicAsset subTopic : mTopicAsset.getSubTopics()) {
                // See if we are in the path and if we are last.
                int subTopicIndex = subTopicPath.indexOf(subTopic.getId());
                // Skips subtopics that are off the path (-1) or are its last entry, since nothing
                // follows them.
                if (subTopicIndex == -1 || subTopicIndex >= subTopicPath.size() - 1) {
                    continue;
                }

                // The next subtopic in the path.
                int childSubTopicId = subTopicPath.get(subTopicIndex + 1);
                // For example, with path [1, 2, 3] and subtopic 2 at index 1, 1 == 3 - 2, so child
                // 3 is the path's last entry. It opens only if it loads with non-empty content.
                if (subTopicIndex == subTopicPath.size() - 2) {
                    // The last subtopic in the path is only opened if its content is available.
                    TopicAsset childSubTopic = AssetHelper.loadTopicAsset(mContext, childSubTopicId);
                    if (childSubTopic == null || TextUtils.isEmpty(childSubTopic.getContent())) {
                        return;
                    }
                }

                // Open the next subtopic in the path.
                TopicAsset childSubTopic = new TopicAsset();
                childSubTopic.setId(childSubTopicId);
                childSubTopic.setCategoryId(mTopicAsset.getCategoryId());
                childSubTopic.setSubTopicPath(mTopicAsset.getSubTopicPath());
                TopicAdapter.openTopic(mContext, childSubTopic, mTopicAsset.getCategoryId(), mNavigationItemAsset.getExtraBundle().getInt(EXTRA_TOPIC_LEVELS));
            }
        }

        // A topic with parent id 0 counts as top-level; any other is reported as a subtopic view.
        sendAnalytics(mTopicAsset.getParentId() == 0 ? R.string.event_viewed_topic : R.string.event_viewed_subtopic, mTopicAsset);
    }

    /**
     * Nothing happens for the asset tray here beyond the log call.
     */
    @Override
    public void onButtonAssetTrayClick() {
        Debug.v();
    }

    /**
     * Advances the pager; the primary button shows next or done as set in setupMenu.
     */
    @Override
    public void onButtonPrimaryClick() {
        Debug.v();

        nextModel();
    }

    /**
     * For audio or video attachments, the topic id and association type are added to the map
     * returned by getSourceProperties before the asset is opened. Inside an interactive case
     * study, the event is reported with this asset's id and the opened topic's id, or 0 when the
     * opened asset is not a topic.
     */
    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {
        Debug.v();

        // For audio/video analytics event.
        if (assetAssociable instanceof AttachmentAsset) {
            AttachmentAsset attachmentAsset = (AttachmentAsset) assetAssociable;

            if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                HashMap<String, String> properties = attachmentAsset.getSourceProperties();
                properties.put(mContext.getString(R.string.property_av_resource_id), String.valueOf(mTopicAsset.getId()));
                properties.put(mContext.getString(R.string.property_av_resource_type), mContext.getString(R.string.value_asset_association));
            }
        }

        // Open asset.
        Utils.openAssetAssociation(mContext, assetAssociable);

        // Update UI if necessary.
        if (mContext instanceof InteractiveCaseStudyActivity) {
            int topicId = 0;
            if (assetAssociable instanceof TopicAsset) {
                topicId = ((TopicAsset) assetAssociable).getId();
            }

            ((InteractiveCaseStudyActivity) mContext).trackInteractiveCaseStudyEvent(mAsset.getId(), topicId);
        }
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // Sends the close header through the back dispatcher so it behaves the same as a back
        // press.
        if (view.getId() == R.id.header_close) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } else {
            // Forward to parent.
            super.onClick(view);
        }
    }

    /**
     * Order matters here. Levels and the embedded flag must be read before the view is created,
     * and the adapter must exist before observe, since updateUI(TopicAsset) calls
     * mAdapter.updateData. The observer is tied to the fragment's lifecycle, not the view's, and
     * the menu provider is active only while the fragment is RESUMED.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // If this is interactive case study topic, tell the activity to update the current topic id
        if (mContext instanceof InteractiveCaseStudyActivity) {
            ((InteractiveCaseStudyActivity) mContext).updateUI(mAsset.getId());
        }

        // Allows us to have nested levels of fragments.
        Bundle newBundle = mNavigationItemAsset.getExtraBundle();
        mLevels = newBundle.getInt(EXTRA_TOPIC_LEVELS);
        Debug.v("levels: %d", mLevels);

        // If we are embedded, lets strip some things down.
        mIsEmbedded = mNavigationItemAsset.getExtraBundle().getBoolean(KEY_EMBEDDED);

        // A simple adapter to show the subtopic content.
        mAdapter = new TopicAdapter(mContext, mNavigationItemAsset, this);

        // Get a topic view model that will manage getting the latest content.
        mTopicViewModel = new ViewModelProvider(this).get(TopicViewModel.class);
        mTopicViewModel.setTopic((TopicAsset) mAsset);

        mTopicViewModel.getData().observe(this, this::updateUI);
        mTopicViewModel.loadData(mContext);

        // Set up the Action Bar menu for this fragment.
        requireActivity().addMenuProvider(new MenuProvider() {
            // Inflates nothing itself. Only when the product variable is set does it show the
            // action_items group and hide and disable the search item, if that item exists.
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Hide the search icon if the product asks for it.
                boolean hideSearch = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.hide_topic_search_icon), false);
                if (hideSearch) {
                    menu.setGroupVisible(R.id.action_items, true);
                    MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                        searchMenuItem.setEnabled(false);
                    }
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item to other handlers.
                return false;
            }
        }, this, Lifecycle.State.RESUMED);

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The nesting level picks the layout: 0 gives the standard layout, any other value the
        // nested one.
        return mView = inflater.inflate(mLevels == 0 ? R.layout.fragment_topic : R.layout.fragment_topic_nested, container, false);
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the view because it is created in onCreate. It is detached here and
        // attached again in onViewCreated.
        super.onDestroyView();

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * A create_bookmark selection on a loaded topic completes the bookmark checklist item. For a
     * Standard topic it also starts tour step 1, whose action goes home. A menu-selection event is
     * then tracked for every item, with the menu name taken from the item's extra bundle.
     */
    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // Check if we need to close a tour for bookmarking topics.
        if ("create_bookmark".equalsIgnoreCase(navigationItemAsset.getNavigationDestination()) && mTopicAsset != null) {
            // Mark this checklist item as completed (the bookmark item).
            ChecklistHelper.completedChecklistAction(mContext, "Bookmark a Topic");

            // Bookmark Tour, navigating to home.
            if ("Standard".equalsIgnoreCase(mTopicAsset.getTopicType())) {
                NavigationItemAsset homeNavigation = new NavigationItemAsset();
                homeNavigation.setName(mContext.getString(R.string.tour_topic_bookmarks_1_action));
                homeNavigation.setNavigationDestination("home");

                TourHelper.checkForTour(mContext, "topic_bookmarks", mContext.getString(R.string.tour_topic_bookmarks_1_title), mContext.getString(R.string.tour_topic_bookmarks_1_text), homeNavigation, null, false, 1);
            }
        }

        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_nav_group), navigationItemAsset.getExtraBundle().getString("key_menu_name"));
        properties.put(mContext.getString(R.string.property_title), navigationItemAsset.getName());
        properties.put(mContext.getString(R.string.property_destination), navigationItemAsset.getNavigationDestination());
        properties.put(mContext.getString(R.string.property_resource), String.valueOf(mTopicAsset.getId()));
        Analytics.trackEvent(mContext.getString(R.string.event_selected_menu_item), properties);
    }

    /**
     * By this point isResumed is true, so the resumed-only steps in updateUI (tours, to-do states,
     * action bar) can run. The toolbar is hidden for any nested level.
     */
    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        updateUI();

        BaseActivity activity = (BaseActivity) mContext;
        activity.hideToolbar(mLevels > 0); // If nested hide.
    }

    /**
     * Called by the adapter when a subtopic opens and by updateUI when it auto-expands one along
     * the path.
     */
    @Override
    public void onSubtopicExpand(@NonNull TopicAsset subTopic) {
        Debug.v("subtopic: %s", subTopic);

        // Update the topic state for it and send analytics.
        updateTopicState(mContext, subTopic);
        sendAnalytics(R.string.event_viewed_subtopic, subTopic);
    }

    /**
     * Nested layouts get a top margin and a spacer. For example, level 1 uses global_padding with
     * the spacer gone, and level 2 or more uses global_padding_xlarge with the spacer visible. The
     * header close button may be absent from the layout, so it is null-checked; the recycler view
     * is not.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set up our coordinator layout.
        mCustomCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);

        // Margin if nested.
        if (mLevels > 0) {
            View mainTab = view.findViewById(R.id.main_tab);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainTab.getLayoutParams();
            layoutParams.topMargin = mContext.getResources().getDimensionPixelSize(mLevels == 1 ? R.dimen.global_padding : R.dimen.global_padding_xlarge);
            mainTab.setLayoutParams(layoutParams);

            View spacer = view.findViewById(R.id.nested_tab);
            spacer.setVisibility(mLevels == 1 ? View.GONE : View.VISIBLE);
        }

        mHeaderTitle = view.findViewById(R.id.header_title);

        mHeaderClose = view.findViewById(R.id.header_close);
        if (mHeaderClose != null) {
            mHeaderClose.setOnClickListener(this);
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // Bottom padding for embedded mode.
        if (mIsEmbedded) {
            int defaultPadding = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
            mRecyclerView.setPadding(0, 0, 0, defaultPadding);
        }

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Ignored until onViewCreated has found the coordinator layout.
     */
    @Override
    public void onViewReady(@NonNull String menuGroupName, @Nullable View sharedView) {
        Debug.v("navigationDestination: %s, view: %s", menuGroupName, sharedView);

        if (mCustomCoordinatorLayout != null) {
            mCustomCoordinatorLayout.syncUi(menuGroupName, sharedView);
        }
    }

    /**
     * Lets the coordinator menu fire its events with the current topic and the same shared
     * properties.
     */
    @Override
    public void sendMenuAnalytics(@StringRes int eventName) {
        Debug.v();

        sendAnalytics(eventName, mTopicAsset);
    }

    /**
     * Packs the navigation item, the topic under key_id, the pager index and the previous and next
     * button flags into the arguments.
     */
    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull TopicAsset topicAsset, boolean enablePreviousButton, boolean enableNextButton, int index) {
        Debug.v("navigationItem: %s", navigationItemAsset);

        TopicFragment topicFragment = new TopicFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putParcelable("key_id", topicAsset);
        bundle.putInt("key_index", index);
        bundle.putBoolean("key_nav_previous", enablePreviousButton);
        bundle.putBoolean("key_nav_next", enableNextButton);

        topicFragment.setArguments(bundle);
        return topicFragment;
    }

    /**
     * Works out whether this topic sits before the end of the subtopic path. For example, with
     * path [5, 8, 9], topic 5 has index 0 < 2, so the first direct subtopic on the path (8) is
     * marked expanded, given the path and recorded through onSubtopicExpand. Topic 9 has index 2,
     * which is not < 2, so nothing expands. A topic missing from the path gets -1 and still
     * expands.
     */
    private void updateUI() {
        if (mTopicAsset != null) {
            // See if we need to expand a subtopic as we might have a request for a full
            // expanded subtopic older than just the directly descendant.
            ArrayList<Integer> subTopicPath = TopicAsset.getPathAsList(mTopicAsset.getSubTopicPath());
            if (subTopicPath.size() != 0) {
                int index = subTopicPath.indexOf(mTopicAsset.getId());
                if (index < subTopicPath.size() - 1) {
                    for (TopicAsset subTopic : mTopicAsset.getSubTopics()) {
                        if (subTopicPath.contains(subTopic.getId())) {
                            subTopic.setExpanded(true);
                            subTopic.setSubTopicPath(mTopicAsset.getSubTopicPath());
                            onSubtopicExpand(subTopic);
                            break;
                        }
                    }
                }
            }

            // Update title.
            if (mHeaderTitle != null) {
                String topicHeader = mTopicAsset.getTitle();
                if (TextUtils.isEmpty(topicHeader)) {
                    mHeaderTitle.setVisibility(View.GONE);
                } else {
                    mHeaderTitle.setVisibility(View.VISIBLE);
                    mHeaderTitle.setContent(null, topicHeader, getResources().getInteger(R.integer.font_weight_bold));
                    mHeaderTitle.setContentDescription(String.valueOf(Html.fromHtml(topicHeader, Html.FROM_HTML_MODE_LEGACY)));
                }
            }

            // Set up the menu for the topic type.
            if (mCustomCoordinatorLayout != null && (!mIsEmbedded && !"internal_learning_module_asset".equals(mNavigationItemAsset.getNavigationDestination()))) {
                // Setup the menu with the correct type, sync state and asset.
                switch (mTopicAsset.getTopicType()) {
                    case "Case Study":
                        setupMenu(CustomCoordinatorLayout.MENU_TYPE_TOOLBAR, "menu_topic_case_study", false, true);
                        break;

                    case "Standard":
                        setupMenu(CustomCoordinatorLayout.MENU_TYPE_TOOLBAR, "menu_topic_standard", true, true);
                        break;

                    case "Reference":
                        setupMenu(CustomCoordinatorLayout.MENU_TYPE_FAB_MENU, "menu_topic_reference", false, false);
                        break;
                }
            }

            if (mContext instanceof InteractiveCaseStudyActivity) {
                ((InteractiveCaseStudyActivity) mContext).setCurrentTopic(mTopicAsset);
            }

            // Tours (if we are resumed and our asset is standard meaning it isn't
            // for a case study or reference which are not part of the same tour).
            if (isResumed()) {
                if ("Standard".equalsIgnoreCase(mTopicAsset.getTopicType())) {
                    // Bookmark bookmarked action.
                    TourHelper.checkForTour(mContext, "topic_bookmarks", mContext.getString(R.string.tour_topic_bookmarks_0_title), mContext.getString(R.string.tour_topic_bookmarks_0_text), null, "create_bookmark", false, 0);
                }

                // Update the to-do list item states for viewing this topic.
                TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", "topic", mTopicAsset.getId());
            }
        }

        // Runs even with no topic; it returns at once when not resumed.
        updateActionBar();
    }
}
