/*
 * Runs searches over content assets and shows the results in a tabbed pager, or else a
 * recent-searches list, an empty-search message or a zero-results message. onCreate wires the
 * views and reads the navigation item's destination to pick a mode. In "search" mode it builds a
 * map from destinations to resource ids out of the highest purchase order's navigation items and
 * waits for input. In every other mode it sets the hint and starts a search at once. Typing, voice
 * input and the suggestion link all change the SearchView text, which arrives in onQueryTextChange
 * and is passed, with the map, to SearchViewModel. The view model's LiveData returns results
 * through onUpdateData, which picks what to show and schedules a delayed completed-search
 * analytics event.
 */
package com.qualadex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.TourHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.RecentSearchesAdapter;
import com.qualadex.android.adapter.SearchPagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.SearchViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SearchActivity extends BasePagerActivity implements SearchView.OnQueryTextListener {

   /**
    * Maps a normalized destination (topics, terminology, flashcards, attachments, quizzes or
    * internal_all_categories) to the resource ids to search under it. It is filled only in
    * "search" mode in onCreate and is passed on every startSearch call. The sets drop duplicate
    * ids from several navigation items.
    */
   private final HashMap<String, HashSet<Integer>> mDestinationResourceIds = new HashMap<>();

   /**
    * Base analytics properties, filled once in onCreate. They are sent with the opened-search
    * event and copied into each completed-search event.
    */
   private final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

   /**
    * Posted 2000 ms after each results update and removed by onQueryTextChange, so it fires only
    * when no new text arrives within two seconds of the latest results. The map is copied so the
    * query property never lands in the shared base properties. Nothing is sent for an empty query
    * or a null context.
    */
   private final Runnable mOnSearchCompleteTask = () -> {
      if (mContext != null && !TextUtils.isEmpty(this.mSearchQuery)) {
         HashMap<String, String> callbackAnalyticsProperties = new HashMap<>(mAnalyticsProperties);
         callbackAnalyticsProperties.put(mContext.getString(R.string.property_query), this.mSearchQuery);
         Analytics.trackEvent(mContext.getString(R.string.event_completed_search), callbackAnalyticsProperties);
      }
   };

   private String mEmptySearchTitle;

   private String mEmptySearchDescription;

   private String mZeroResultsTitle;

   private String mZeroResultsDescription;

   /**
    * Latest "did you mean" text from the view model. Tapping the suggestion view writes it into
    * the search box, which starts a new search.
    */
   private String mSuggestion;

   /**
    * Stays null unless setupSuggestTopicUrl ran. The suggest-topic link is shown only in the
    * zero-results message and only when this value is non-empty.
    */
   private String mSuggestTopicUrl;

   /**
    * Latest text reported by onQueryTextChange, and null until the first change. startSearch sends
    * it to the view model, and onUpdateData uses it to choose between the zero-results and empty
    * messages.
    */
   private String mSearchQuery;

   private SearchView mSearchView;

   private TextView mSuggestionView;

   private View mMessageHolder;

   private TextView mMessageTitleView;

   private TextView mMessageDescriptionView;

   private TextView mSuggestTopicView;

   private RecentSearchesAdapter mRecentSearchesAdapter;

   private View mRecentSearchesHolder;

   private SearchViewModel mSearchViewModel;

   /**
    * Registered during field initialization, before the activity reaches STARTED, as the activity
    * result API requires. Recognizer results come back through processVoiceSearch.
    */
   private final ActivityResultLauncher<Intent> mVoiceSearchLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> processVoiceSearch(result));

   @Override
   public int getContentView() {
      return R.layout.activity_search;
   }

   @Override
   public @ColorRes
   int getTabColorResourceId() {
      return R.color.text_tertiary;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set up the search view.
      mSearchView = findViewById(R.id.search);
      mSearchView.setOnQueryTextListener(this);

      // Setup the voice icon clicked listener.
      View voiceIcon = findViewById(R.id.search_voice_icon);
      voiceIcon.setOnClickListener(view -> startVoiceRecognizer());

      // Set up the suggestion view and setup the clicked listener.
      mSuggestionView = findViewById(R.id.suggestion);
      // Setting the query text fires onQueryTextChange, so tapping the suggestion runs a search
      // without a separate call.
      mSuggestionView.setOnClickListener(view -> setSearchViewQuery(mSuggestion, false));

      // Set up the message holder and message title and description.
      mMessageHolder = findViewById(R.id.message_holder);
      mMessageTitleView = findViewById(R.id.message_title);
      mMessageDescriptionView = findViewById(R.id.message_description);

      // Set up the suggest topic view and setup the clicked listener.
      mSuggestTopicView = findViewById(R.id.suggest_topic);
      mSuggestTopicView.setOnClickListener(view -> Utils.openUrlInCustomTabs(mContext, mSuggestTopicUrl, mContext.getString(R.string.value_search)));

      //Setup the recent searches adapter.
      mRecentSearchesAdapter = new RecentSearchesAdapter(mContext);

      // Setup the recent searches holder and recycler view.
      mRecentSearchesHolder = findViewById(R.id.recent_searches_holder);
      RecyclerView recentSearchesRecyclerView = findViewById(R.id.recent_searches);
      recentSearchesRecyclerView.setHasFixedSize(true);
      recentSearchesRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
      recentSearchesRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
      recentSearchesRecyclerView.setAdapter(mRecentSearchesAdapter);

      // Set up the clear recent searches click listener.
      findViewById(R.id.clear_recent_searches).setOnClickListener(view -> {
         // The recent-searches list is now empty, so showEmptySearchMessage takes its else branch
         // and shows the empty-search text.
         UserHelper.clearRecentSearches(mContext);
         showEmptySearchMessage();
      });

      // Setup the subscribe banner.
      TextView subscribeBanner = findViewById(R.id.subscribe_banner);
      subscribeBanner.setOnClickListener(view -> FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_search_upgrade_banner), null));
      UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
      // Only the upgrade-available, trial-active and trial-expired statuses show the banner. Its
      // wording names topics when the current destination is a topic and general content
      // otherwise. Every other status hides it.
      switch (upgradeStatus.status) {
         case UPGRADE_AVAILABLE:
         case TRIAL_ACTIVE:
         case TRIAL_EXPIRED:
            String subscribeNowText = NavigationDestination.isTopic(mNavigationItemAsset.getNavigationDestination()) ? getString(R.string.subscribe_now_to_access_topics) : getString(R.string.subscribe_now_to_access_content);
            subscribeBanner.setText(AssetHelper.loadProductVar(mContext, getString(R.string.subscribe_banner_text), subscribeNowText));
            subscribeBanner.setVisibility(View.VISIBLE);
            break;
         default:
            subscribeBanner.setVisibility(View.GONE);
            break;
      }

      // Setup the empty title and description text.
      mEmptySearchTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.empty_search_title), mContext.getString(R.string.search_x, App.getInstance(mContext).getProductName()));
      mEmptySearchDescription = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.empty_search_description), mContext.getString(R.string.enter_topic_or_keyword));
      mZeroResultsTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.no_results_title), mContext.getString(R.string.search_did_not_match_any_results));
      mZeroResultsDescription = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.no_results_description), mContext.getString(R.string.make_sure_spelling_is_correct));

      // Setup the analytics properties.
      mAnalyticsProperties.put(getString(R.string.property_nav_item_id), String.valueOf(mNavigationItemAsset.getId()));
      // A navigation item with id 0 is reported under the home name, not its own name.
      mAnalyticsProperties.put(getString(R.string.property_nav_item_name), (mNavigationItemAsset.getId() == 0 ? getString(R.string.value_home) : mNavigationItemAsset.getName()));
      mAnalyticsProperties.put(getString(R.string.property_destination), mNavigationItemAsset.getNavigationDestination());

      // Setup view model.
      mSearchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
      mSearchViewModel.getData().observe(this, this::onUpdateData);

      // Determine the supported assets.
      if ("search".equals(mNavigationItemAsset.getNavigationDestination())) {
         // Show the empty search message.
         showEmptySearchMessage();

         // Setup the suggest topic view.
         setupSuggestTopicUrl();

         // Update offline search visibility.
         View offlineSearchView = findViewById(R.id.offline_search);
         offlineSearchView.setVisibility(Utils.isNetworkAvailable(mContext) ? View.GONE : View.VISIBLE);

         // Navigation items whose destination is null or not listed in the switch add nothing to
         // the map. If no purchase order is found, the map stays empty.
         BaseAsset purchaseOrder = AssetHelper.loadPurchaseOrderHighestIgnoreOwnership(mContext.getContentResolver(), App.getInstance(mContext).getPurchaseOrderTypeName());
         if (purchaseOrder != null) {
            for (NavigationItemAsset navItem : AssetHelper.loadNavigationItems(mContext, purchaseOrder.getId())) {
               String navigationDestination = navItem.getNavigationDestination();
               if (navigationDestination != null) {
                  switch (navigationDestination) {
                     // There is no break here. After an internal_all_categories entry with the
                     // same resource id is added, control falls through so the item is also
                     // registered under topics. For example, a topic_categories item with resource
                     // id 7 gives internal_all_categories→{7} and topics→{7}.
                     case "topic_categories":
                        // Internally, also search for the category title when searching for topics.
                        NavigationItemAsset topicCategoryTitleNavItem = new NavigationItemAsset();
                        topicCategoryTitleNavItem.setNavigationDestination("internal_all_categories");
                        topicCategoryTitleNavItem.setResourceId(navItem.getResourceId());
                        addNavigationItemResourceId(topicCategoryTitleNavItem);
                     case "topics":
                     case "topic":
                        // The destination is rewritten in place, so aliases such as "topic" and
                        // "topics" collect under one map key.
                        navItem.setNavigationDestination("topics");
                        addNavigationItemResourceId(navItem);
                        break;
                     case "term_categories":
                     case "term":
                     case "terminology":
                        navItem.setNavigationDestination("terminology");
                        addNavigationItemResourceId(navItem);
                        break;
                     case "flashcard_categories":
                     case "flashcard":
                     case "flashcards":
                        navItem.setNavigationDestination("flashcards");
                        addNavigationItemResourceId(navItem);
                        break;
                     case "attachment_categories":
                     case "attachment":
                     case "attachments":
                        navItem.setNavigationDestination("attachments");
                        addNavigationItemResourceId(navItem);
                        break;
                     case "quiz_categories":
                     case "quiz":
                     case "quizzes":
                        navItem.setNavigationDestination("quizzes");
                        addNavigationItemResourceId(navItem);
                        break;
                  }
               }
            }
         }
      } else {
         // These default resource properties are replaced below when a specific category id is
         // present.
         mAnalyticsProperties.put(getString(R.string.property_resource_id), String.valueOf(mNavigationItemAsset.getResourceId()));
         mAnalyticsProperties.put(getString(R.string.property_resource_type), getString(R.string.value_category_type));

         // Configure the UI and add resource types.
         String navigationDestination = mNavigationItemAsset.getNavigationDestination();
         // Destinations not listed here keep the default hint and messages but still start a
         // search below.
         switch (navigationDestination) {
            case "topics":
            case "topic_categories":
               // Bundle.getInt returns 0 when the key is absent, so 0 means no single category is
               // targeted.
               int categoryId = mNavigationItemAsset.getExtraBundle().getInt("extra_search_category_id");
               if (categoryId != 0) {
                  // Get the name of the category to set the hint value.
                  CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext, categoryId, false, false);
                  // Falls back to the plain search hint when the category cannot be loaded.
                  setSearchViewHint((categoryAsset != null ? getString(R.string.search_x, categoryAsset.getName()) : getString(R.string.search)));

                  mAnalyticsProperties.put(getString(R.string.property_resource_id), String.valueOf(categoryId));
                  mAnalyticsProperties.put(getString(R.string.property_resource_type), getString(R.string.value_category));
               } else {
                  // Show all topics or all categories hint based on the type.
                  setSearchViewHint(getString(("topics".equals(mNavigationItemAsset.getNavigationDestination()) ? R.string.search_all_topics : R.string.search_all_categories)));
               }

               setupSuggestTopicUrl();
               break;
            case "bookmarks":
               setSearchViewHint(getString(R.string.search_bookmarks));
               ((ImageView)findViewById(R.id.search_image)).setImageResource(R.drawable.icon_bookmark);
               mEmptySearchTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.empty_bookmarks_title), mContext.getString(R.string.bookmark_blank_state_title));
               mEmptySearchDescription = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.empty_bookmarks_description), mContext.getString(R.string.bookmark_blank_state_subtitle));
               ChecklistHelper.completedChecklistAction(mContext, "View Bookmarks");
               break;
         }

         // mSearchQuery is still null here, so this first search receives a null query.
         startSearch();
      }

      // Logs the number of destination keys, which is zero outside "search" mode.
      Debug.v("supportedAssets: %d", mDestinationResourceIds.size());

      Analytics.trackEvent(getString(R.string.event_opened_search), mAnalyticsProperties);
   }

   private void addNavigationItemResourceId(@NonNull NavigationItemAsset navigationItemAsset) {
      // Creates the set the first time a destination is seen, then adds the id. A repeated id
      // leaves the set unchanged.
      mDestinationResourceIds.computeIfAbsent(navigationItemAsset.getNavigationDestination(), k -> new HashSet<>()).add(navigationItemAsset.getResourceId());
   }

   private void hideMessageHolder() {
      // Used when results are present. It clears the message texts and hides both the message
      // holder and the recent-searches holder.
      mMessageTitleView.setText(null);
      mMessageDescriptionView.setText(null);
      mMessageHolder.setVisibility(View.GONE);
      mRecentSearchesHolder.setVisibility(View.GONE);
   }

   @Override
   public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
   }

   private void processVoiceSearch(ActivityResult result) {
      Debug.v(result);

      // Verify that the SearchActivity has not been finished.
      if (mContext != null && result != null) {
         Debug.v("Voice Search Response: %s", result.getResultCode());

         // Verify that it was a successful call and that we have voice data to process.
         if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            // Get the result data.
            String query = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            Debug.v("query: %s", query);

            // Update the search view query.
            mSearchView.post(() -> setSearchViewQuery(query, true));
         }
      }
   }

   private void setupSuggestTopicUrl() {
      // Null is passed as the last argument here, so the URL may be null. showZeroResultsMessage
      // checks for that before showing the link.
      mSuggestTopicUrl = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.suggest_url), null);
   }

   private void showEmptySearchMessage() {
      // Get any recent searches.
      ArrayList<SavedSearch> recentSearches = UserHelper.getRecentSearches(mContext, true);

      // Only show the recent searches if the view is the search view.
      if (recentSearches.size() > 0 && "search".equals(mNavigationItemAsset.getNavigationDestination())) {
         // Recent search item holder.
         mRecentSearchesHolder.setVisibility(View.VISIBLE);

         // Add the recent searches and load the recycler view.
         mRecentSearchesAdapter.setRecentSearches(recentSearches);

         // Message holder.
         mMessageHolder.setVisibility(View.GONE);
      } else {
         // Recent search item holder.
         mRecentSearchesHolder.setVisibility(View.GONE);

         // Message holder.
         mMessageTitleView.setText(mEmptySearchTitle);
         mMessageDescriptionView.setText(mEmptySearchDescription);
         mSuggestTopicView.setVisibility(View.GONE);
         mMessageHolder.setVisibility(View.VISIBLE);
      }
   }

   private void showZeroResultsMessage() {
      // Empty search message, in place of the previous results and their tabs.
      mTabLayout.setVisibility(View.GONE);
      mRecentSearchesHolder.setVisibility(View.GONE);
      mMessageTitleView.setText(mZeroResultsTitle);
      mMessageDescriptionView.setText(mZeroResultsDescription);
      if (!TextUtils.isEmpty(mSuggestTopicUrl)) {
         mSuggestTopicView.setVisibility(View.VISIBLE);
      }
      mMessageHolder.setVisibility(View.VISIBLE);
   }

   @Override
   public boolean onQueryTextChange(String query) {
      Debug.v(query);
      mSearchQuery = query;

      // Search for the query.
      if (TextUtils.isEmpty(query) && "search".equals(mNavigationItemAsset.getNavigationDestination())) {
         // Make sure there are no searches being run.
         stopSearch();

         // Clear any results that might have been shown.
         mAdapter.setAssets(new ArrayList<>());

         // Show the empty search message.
         showEmptySearchMessage();

         // Track clearing search
         Analytics.trackEvent(getString(R.string.event_cleared_search));
      } else {
         startSearch();
      }

      // Cancels any pending completed-search event, so the event waits for results that match the
      // new text.
      mSearchView.removeCallbacks(mOnSearchCompleteTask);
      return false;
   }

   @Override
   public boolean onQueryTextSubmit(String query) {
      Debug.v(query);
      // Returning true marks the submit as handled, so the SearchView skips its default submit
      // action. Searching already runs on each text change.
      return true;
   }

   @Override
   public void onResume() {
      super.onResume();
      Debug.v();

      // Topics and bookmarks reload their results every time the screen resumes. On first launch
      // this follows the search started in onCreate, so the view model receives the same arguments
      // twice.
      if ("topics".equals(mNavigationItemAsset.getNavigationDestination()) || "bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
         startSearch();
      }

      if ("bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
         NavigationItemAsset navAction = new NavigationItemAsset();
         navAction.setName(mContext.getString(R.string.tour_topic_bookmarks_3_action));
         navAction.setNavigationDestination("home");
         // Shows step 3 of the topic_bookmarks tour, whose action navigates to the home
         // destination.
         TourHelper.checkForTour(mContext, "topic_bookmarks", mContext.getString(R.string.tour_topic_bookmarks_3_title), mContext.getString(R.string.tour_topic_bookmarks_3_text), navAction, null, false, 3);
      }
   }

   public void onUpdateData(SearchViewModel.SearchResults searchResults) {
      // Load the data and update the list.
      ArrayList<NavigationItemAsset> navigationItemAssets = searchResults.navigationItemAssets;

      // Show the suggestion view if we have something to suggest.
      mSuggestion = searchResults.suggestion;
      if (TextUtils.isEmpty(mSuggestion)) {
         mSuggestionView.setVisibility(View.GONE);
      } else {
         // The suggestion is inserted into a formatted string and rendered as HTML.
         mSuggestionView.setText(Html.fromHtml(getString(R.string.did_you_mean_x, mSuggestion), Html.FROM_HTML_MODE_LEGACY));
         mSuggestionView.setVisibility(View.VISIBLE);
      }

      boolean hasSearchResults = false;
      // Results count as present when at least one group holds an asset. Empty groups alone lead
      // to a message below.
      for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
         if (navigationItemAsset.getAssets().size() != 0) {
            hasSearchResults = true;
            break;
         }
      }

      if (hasSearchResults) {
         // Hide the tabs when there's only one type of results.
         mTabLayout.setVisibility((navigationItemAssets.size() > 1 ? View.VISIBLE : View.GONE));

         // Update the pager's assets.
         mAdapter.setAssets(navigationItemAssets);

         // Update the tab colors and icons.
         setTabIcons();

         // Go back to the first page.
         mPager.setCurrentItem(0);

         // Hide the message holder.
         hideMessageHolder();
      } else if (!TextUtils.isEmpty(mSearchQuery)) {
         showZeroResultsMessage();
      } else {
         showEmptySearchMessage();
      }

      // Schedule a task to track the search action after 2 seconds of user inactivity.
      mSearchView.postDelayed(mOnSearchCompleteTask, 2000);
   }

   public void setSearchViewHint(@NonNull String queryHint) {
      Debug.v("search view hint: %s", queryHint);
      mSearchView.setQueryHint(queryHint);
   }

   public void setSearchViewQuery(@Nullable CharSequence query, boolean requestFocus) {
      if (requestFocus) {
         mSearchView.requestFocus();
      }

      // Passing false sets the text without submitting it. The text change still reaches
      // onQueryTextChange.
      mSearchView.setQuery(query, false);
   }

   @Override
   public BasePagerAdapter setupAdapter() {
      return new SearchPagerAdapter((FragmentActivity)mContext, mNavigationItemAsset);
   }

   public void startVoiceRecognizer() {
      Debug.v();

      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      // Asks for free-form speech recognition. The transcription returns through
      // mVoiceSearchLauncher to processVoiceSearch.
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      mVoiceSearchLauncher.launch(intent);
   }

   private void startSearch() {
      // Arguments are sent again before each load, so every search uses the current destination
      // map and query.
      mSearchViewModel.setArguments(mNavigationItemAsset, mDestinationResourceIds, mSearchQuery);
      mSearchViewModel.loadData(mContext);
   }

   private void stopSearch() {
      mSearchViewModel.stopLoad();
   }
}
