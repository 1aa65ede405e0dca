/*
 * Renders one catalog page screen from two view models: a catalog page asset and a list of social
 * proof items. Each arrives through an observer registered in onCreate and is reloaded on every
 * onResume. The page asset fills the hero and icon images, title, HTML description, a marquee
 * carousel, the rating, a review carousel and an add-or-open action button. Social proof rows are
 * drawn only once a page asset is held, so the two sources can arrive in either order. A shared
 * map of analytics properties is seeded from the navigation item's extra bundle, extended with the
 * page id and name, and merged into the page-view, benefit and review events.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogMarqueeAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogPageReviewAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CatalogPageSocialProofViewModel;
import com.qualadex.android.viewmodel.CatalogPageSocialProofViewModel.SocialProofItem;
import com.qualadex.android.viewmodel.CatalogViewModel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View fields stay null until onViewCreated, and every data callback below writes to them, so the
 * order in which lifecycle callbacks run matters throughout this class.
 */
public class CatalogPageFragment extends BaseFragment {
  /** Used to parse incoming review dates from the API */
  private static final String API_REVIEW_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Delay in milliseconds before the marquee moves one page. The task is scheduled once, not at a
   * fixed rate, so this gap starts again each time the pager settles.
   */
  private static final long AUTO_SCROLL_DELAY = 5000;

  private TabLayout mMarqueePageIndicator;

  private ViewPager2 mMarqueeViewPager;

  private TextView mRatingText;

  private RatingBar mRatingValue;

  private TabLayout mReviewPageIndicator;

  private ViewPager2 mReviewViewPager;

  private ImageView mHeroImage;

  private ImageView mIcon;

  private TextView mTitle;

  private TextView mDescription;

  private MaterialButton mButtonAction;

  private LinearLayout mSocialProofHolder;

  private CatalogViewModel mCatalogViewModel;

  private CatalogPageSocialProofViewModel mCatalogPageSocialProofViewModel;

  /**
   * Background timer that runs the auto-scroll tasks; it is created in onCreate and cancelled in
   * onDestroy.
   */
  private Timer mTimer;

  /**
   * Created in onCreate on the main thread, so work posted from the timer thread runs where the
   * pager may be touched.
   */
  private Handler mHandler;

  /**
   * The pending auto-scroll task, replaced on each start. Cancelling it drops that one run without
   * stopping the timer.
   */
  private TimerTask mTimerTask;

  /**
   * Latest page asset from the catalog view model. It is null until the first delivery, and the
   * pager callbacks and updateSocialProofUI skip their work while it is null.
   */
  private CatalogPageAsset mCatalogPageAsset;

  /**
   * Last social proof list received. It starts empty so updateCatalogPageUI can redraw it before
   * the social proof view model has delivered anything.
   */
  private List<SocialProofItem> mSocialProofItems;

  /**
   * Common properties merged into this screen's analytics events: the source properties from the
   * extra bundle plus the page id and name.
   */
  private final HashMap<String, String> mCatalogAnalyticsProperties = new HashMap<>();

  /**
   * Lets the viewed-page event fire once per fragment instance, even though each onResume reloads
   * data and updateCatalogPageUI runs again.
   */
  private boolean bTriggerAnalytics = true;

  public CatalogPageFragment() {
    mSocialProofItems = new ArrayList<>();
  }

  /**
   * Packs the navigation item into the arguments bundle under a fixed key, so it is kept when the
   * system recreates the fragment.
   */
  public static CatalogPageFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
    Debug.v("navigationItemAsset: %s", navigationItemAsset);
    CatalogPageFragment fragment = new CatalogPageFragment();
    Bundle args = new Bundle();
    args.putParcelable("key_navigation_item_asset", navigationItemAsset);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Debug.v();
    mTimer = new Timer();
    mHandler = new Handler();
    Bundle extraBundle = mNavigationItemAsset.getExtraBundle();
    // The extra bundle may carry a serialized map of source properties from the catalog home
    // screen. When present, it is copied into the common analytics properties; the raw cast
    // assumes a HashMap.
    Serializable item = extraBundle.getSerializable("bundle_extra_analytics_source_catalog_home_screen");
    if (item != null) {
      mCatalogAnalyticsProperties.putAll((HashMap) item);
    }
    ViewModelProvider provider = new ViewModelProvider(this);
    // CatalogViewModel
    mCatalogViewModel = provider.get(CatalogViewModel.class);
    mCatalogViewModel.setNavigationItemAsset(mNavigationItemAsset);
    // Both observers use the fragment as lifecycle owner. LiveData delivers only once the owner is
    // started, which is after onViewCreated has looked up the views these callbacks write to.
    mCatalogViewModel.getData().observe(this, this::updateCatalogPageUI);
    // CatalogPageSocialProofViewModel
    mCatalogPageSocialProofViewModel = provider.get(CatalogPageSocialProofViewModel.class);
    mCatalogPageSocialProofViewModel.setNavigationItemAsset(mNavigationItemAsset);
    mCatalogPageSocialProofViewModel.getData().observe(this, this::updateSocialProofUI);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_catalog_page, container, false);

    return mView;
  }

  @Override
  public void onPause() {
    super.onPause();
    Debug.v();

    // Cancels the pending advance while the screen is paused, so no page change is posted to a
    // hidden pager.
    stopAutoScrollTimer();
  }

  @Override
  public void onResume() {
    super.onResume();
    Debug.v();

    // Each resume forces a fresh load of both models, so updateCatalogPageUI can run many times
    // for one instance.
    reloadContent();

    startAutoScrollTimer();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the timer itself, discarding any scheduled task and ending its background thread.
    mTimer.cancel();
  }

  private void reloadContent() {
    Debug.v();

    // Force Model to refresh
    mCatalogViewModel.loadData(mContext, true);

    mCatalogPageSocialProofViewModel.loadData(mContext);
  }

  private void startAutoScrollTimer() {
    Debug.v();

    // Cancels the previous task first, so repeated starts from onResume and the idle callback
    // leave one pending advance rather than several.
    stopAutoScrollTimer();

    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        Debug.v();

        // run executes on the timer thread, so the page change is posted to the main-thread
        // handler.
        mHandler.post(() -> {
          if (mMarqueeViewPager != null) {
            int page = mMarqueeViewPager.getCurrentItem();
            page++;
            CatalogMarqueeAdapter adapter = (CatalogMarqueeAdapter) mMarqueeViewPager.getAdapter();
            // Wraps past the last page. With three marquee items and page 2 showing, page becomes
            // 3, which equals the item count, so it resets to 0.
            if (adapter != null && page == adapter.getItemCount()) {
              page = 0;
            }
            // A smooth change takes the pager through settling to idle. The idle callback then
            // schedules the next advance, which keeps the carousel cycling.
            mMarqueeViewPager.setCurrentItem(page, true);
          }
        });
      }
    };

    //Set the schedule function
    mTimer.schedule(mTimerTask, AUTO_SCROLL_DELAY);
  }

  private void stopAutoScrollTimer() {
    Debug.v();

    // Null before the first start. Cancelling a task that has already run or been cancelled has no
    // effect.
    if (mTimerTask != null) {
      mTimerTask.cancel();
    }
  }

  private void updateCatalogPageUI(CatalogPageAsset catalogPageAsset) {
    Debug.v();

    mCatalogPageAsset = catalogPageAsset;
    // A null asset leaves every view as it was.
    if (mCatalogPageAsset != null) {

      mCatalogAnalyticsProperties.put(mContext.getString(R.string.property_catalog_page_id), String.valueOf(mCatalogPageAsset.getId()));
      mCatalogAnalyticsProperties.put(mContext.getString(R.string.property_catalog_page_name), mCatalogPageAsset.getTitle());

      // Hero Banner
      Glide.with(mContext).clear(mHeroImage);
      // The image was cleared just above so that a page without a hero URL does not keep an image
      // loaded for an earlier asset; the icon below follows the same pattern.
      if (!TextUtils.isEmpty(mCatalogPageAsset.getHeroImageUrl())) {
        Glide.with(mContext).load(mCatalogPageAsset.getHeroImageUrl()).into(mHeroImage);
      }

      // Icon
      Glide.with(mContext).clear(mIcon);
      if (!TextUtils.isEmpty(mCatalogPageAsset.getIconUrl())) {
        Glide.with(mContext).load(mCatalogPageAsset.getIconUrl()).into(mIcon);
      }

      // Title
      mTitle.setText(mCatalogPageAsset.getTitle());

      // Description
      String description = mCatalogPageAsset.getDescription() == null ? "" : mCatalogPageAsset.getDescription();
      // A null description is shown as empty text rather than passed to the HTML parser.
      mDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));

      // Marquee ViewPager
      mMarqueeViewPager.setAdapter(new CatalogMarqueeAdapter(mContext, mCatalogPageAsset.getMarqueeAssets()));
      // The tab configuration is empty, so the mediator only creates one unlabeled tab per marquee
      // page and keeps the selected tab in step with the pager.
      new TabLayoutMediator(mMarqueePageIndicator, mMarqueeViewPager, (tab, position) -> {}).attach();

      // Rating
      mRatingText.setText(String.valueOf((double) Math.round(mCatalogPageAsset.getRating() * 10) / 10));
      mRatingValue.setRating(mCatalogPageAsset.getRating());
      mRatingValue.setVisibility(View.VISIBLE);

      // Social Proof
      updateSocialProofUI(mSocialProofItems);

      // Review ViewPager
      mReviewViewPager.setOffscreenPageLimit(1);
      ReviewAdapter adapter = new ReviewAdapter(mContext, mCatalogPageAsset.getReviewAssets());
      mReviewViewPager.setAdapter(adapter);
      new TabLayoutMediator(mReviewPageIndicator, mReviewViewPager, (tab, position) -> {}).attach();

      // Action Button
      long currentTimeMillis = System.currentTimeMillis();
      // CatalogHelper decides whether to show the button, and also whether it should open rather
      // than add; the second decision uses the current time.
      boolean displayActionButton = CatalogHelper.displayActionButton(mCatalogPageAsset);
      boolean displayActionButtonAsOpenButton = CatalogHelper.displayActionButtonAsOpenButton(mCatalogPageAsset, currentTimeMillis);
      Debug.v("displayActionButton: %b, displayActionButtonAsOpenButton: %b", displayActionButton, displayActionButtonAsOpenButton);
      if (displayActionButton) {
        // build the properties for the click analytics
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_add_on_id), String.valueOf(mCatalogPageAsset.getId()));
        properties.put(mContext.getString(R.string.property_add_on_name), mCatalogPageAsset.getTitle());
        properties.put(mContext.getString(R.string.property_source_id), String.valueOf(mCatalogPageAsset.getId()));
        properties.put(mContext.getString(R.string.property_source_name), mCatalogPageAsset.getTitle());
        properties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_catalog_home_page));
        // Here the button is either an add, or open button
        mButtonAction.setVisibility(View.VISIBLE);
        if (displayActionButtonAsOpenButton) {
          mButtonAction.setText(R.string.catalog_button_open);
          mButtonAction.setTextColor(ContextCompat.getColor(mContext, R.color.nav_item_5));
          mButtonAction.setIconResource(0);
          mButtonAction.setBackgroundResource(R.drawable.btn_nav_item_five_outline);
          mButtonAction.setOnClickListener(
              CatalogHelper.createActionButtonOnClickListenerOpen(mContext, mCatalogPageAsset, properties));
        } else {
          // Falls back to the default add label when the asset has no custom enable text.
          mButtonAction.setText(TextUtils.isEmpty(mCatalogPageAsset.getEnableButtonText())
              ? mContext.getString(R.string.catalog_button_add) : mCatalogPageAsset.getEnableButtonText());
          mButtonAction.setTextColor(ContextCompat.getColor(mContext, R.color.white));
          mButtonAction.setIconResource(R.drawable.icon_catalog_add);
          mButtonAction.setIconTintMode(PorterDuff.Mode.SRC_ATOP);
          mButtonAction.setIconTintResource(R.color.white);
          mButtonAction.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
          mButtonAction.setIconSize(mContext.getResources().getDimensionPixelSize(R.dimen.text_size_16));
          mButtonAction.setBackgroundResource(R.drawable.btn_nav_item_5);
          mButtonAction.setOnClickListener(
              CatalogHelper.createActionButtonOnClickListenerAdd(mContext, mCatalogPageAsset, properties));
        }
      } else {
        mButtonAction.setVisibility(View.GONE);
      }

      if(bTriggerAnalytics) {
        Analytics.trackEvent(mContext.getString(R.string.event_viewed_catalog_page), mCatalogAnalyticsProperties);
        bTriggerAnalytics = false;
      }
    }
  }

  /**
   * Called by the social proof observer and by updateCatalogPageUI. It always caches the list, but
   * rebuilds the rows only when a page asset is present.
   */
  private void updateSocialProofUI(List<SocialProofItem> socialProofItems) {
    Debug.v();

    mSocialProofItems = socialProofItems;
    if (mCatalogPageAsset != null) {

      // Remove all views
      mSocialProofHolder.removeAllViews();

      // Old rows were removed just above, so each delivery replaces the list instead of appending
      // to it; an empty list hides the holder.
      if (mSocialProofItems.size() > 0) {
        mSocialProofHolder.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        for (SocialProofItem credit : mSocialProofItems) {
          View item = inflater.inflate(R.layout.catalog_social_proof_item, mSocialProofHolder, false);
          ((TextView) item.findViewById(R.id.key)).setText(credit.display_name);
          ((TextView) item.findViewById(R.id.value)).setText(credit.value);
          mSocialProofHolder.addView(item);
        }

      } else {
        mSocialProofHolder.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    mMarqueeViewPager = view.findViewById(R.id.marquee);
    // Keeps one neighbouring page on each side built ahead of time.
    mMarqueeViewPager.setOffscreenPageLimit(1);
    mMarqueeViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        Debug.v();
        if (mCatalogPageAsset != null) {
          // position indexes the same marquee list the adapter was built from in
          // updateCatalogPageUI.
          CatalogPageMarqueeAsset asset = mCatalogPageAsset.getMarqueeAssets().get(position);
          HashMap<String, String> properties = new HashMap<>();
          // Get Properties
          properties.put(mContext.getString(R.string.property_benefit_name), asset.getTitle());
          // Put Common Properties
          properties.putAll(mCatalogAnalyticsProperties);
          // Fire Analytics
          Analytics.trackEvent(mContext.getString(R.string.event_viewed_add_on_benefits), properties);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Any drag or settle cancels the pending advance, and returning to idle starts a fresh
        // wait. A manual swipe therefore resets the countdown.
        switch (state) {
          case ViewPager2.SCROLL_STATE_DRAGGING:
          case ViewPager2.SCROLL_STATE_SETTLING:
            stopAutoScrollTimer();
            break;
          case ViewPager2.SCROLL_STATE_IDLE:
            startAutoScrollTimer();
            break;
        }
      }
    });

    mReviewViewPager = view.findViewById(R.id.review);
    mReviewViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        Debug.v();
        if (mCatalogPageAsset != null) {
          // Fires a review-viewed event with the review title plus the common properties each time
          // a review page is selected.
          CatalogPageReviewAsset asset = mCatalogPageAsset.getReviewAssets().get(position);
          HashMap<String, String> properties = new HashMap<>();
          // Get Properties
          properties.put(mContext.getString(R.string.property_review_name), asset.getTitle());
          // Put Common Properties
          properties.putAll(mCatalogAnalyticsProperties);
          // Fire Analytics
          Analytics.trackEvent(mContext.getString(R.string.event_viewed_add_on_reviews), properties);
        }
      }
    });

    // mView is the view returned by onCreateView, which is the same view passed in here.
    mHeroImage = mView.findViewById(R.id.hero_image);
    mIcon = mView.findViewById(R.id.icon);
    mTitle = mView.findViewById(R.id.title);
    mDescription = mView.findViewById(R.id.description);
    mMarqueePageIndicator = mView.findViewById(R.id.marquee_page_indicator);
    mRatingText = mView.findViewById(R.id.rating_text);
    mRatingValue = mView.findViewById(R.id.rating_value);
    mReviewPageIndicator = mView.findViewById(R.id.review_page_indicator);
    mButtonAction = mView.findViewById(R.id.button_action);
    mSocialProofHolder = mView.findViewById(R.id.social_proof_holder);
  }

  /**
   * Shows one review per page from the list reference given to it; the item count follows that
   * list's size.
   */
  public static class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.SlideHolder> {

    Context mContext;

    ArrayList<CatalogPageReviewAsset> mReviewAssets;

    public ReviewAdapter(@NonNull Context context, ArrayList<CatalogPageReviewAsset> reviewAssets) {
      mContext = context;
      mReviewAssets = reviewAssets;
    }

    @NonNull @Override
    public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(mContext);
      return new SlideHolder(inflater.inflate(R.layout.review_slide_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
      CatalogPageReviewAsset review = mReviewAssets.get(position);

      // Stays null when the date is missing or cannot be parsed, and the date view then shows
      // empty text.
      String relativeTime = null;
      try {
        SimpleDateFormat createdTimeSimpleDateFormat = new SimpleDateFormat(API_REVIEW_DATE_FORMAT, Locale.getDefault());
        // The Z pattern letter reads a numeric offset, so a trailing literal Z in the API value is
        // rewritten to +0000 before parsing.
        Date date = createdTimeSimpleDateFormat.parse(review.getReviewDate().replaceAll("Z$", "+0000"));
        long createdTimeMillis = date.getTime();
          // Formats as an abbreviated month and the year, with no day of month.
          relativeTime = DateUtils.formatDateTime(mContext,
              createdTimeMillis,
              DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
      } catch (Exception ex) {
        // TODO: handle parsing exception
      }

      holder.title.setText(review.getTitle());
      String text = review.getReviewText() == null ? "" : review.getReviewText();
      holder.text.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
      holder.date.setText(relativeTime);
      holder.author.setText(review.getByLine());
    }

    @Override
    public int getItemCount() {
      return mReviewAssets.size();
    }

    /**
     * Holds the four text views of a review slide, looked up once at creation so binding does not
     * search the layout again.
     */
    public static class SlideHolder extends RecyclerView.ViewHolder {

      TextView title;

      TextView date;

      TextView text;

      TextView author;

      public SlideHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        date = itemView.findViewById(R.id.date);
        text = itemView.findViewById(R.id.text);
        author = itemView.findViewById(R.id.author);
      }
    }
  }
}
