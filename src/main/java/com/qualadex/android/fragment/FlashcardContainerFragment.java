/*
 * Base fragment for a paged flashcard screen. On creation it wires view models that load the
 * flashcard, its category (unless the destination is a quiz grouping) and its bookmark state
 * (unless the destination is the internal learning module asset); each result is stored in a
 * field, and the flashcard and category results also call a subclass hook. A menu provider, active
 * while resumed, draws the bookmark toggle from the loaded state and shows sharing only when share
 * data came in the navigation extras. It routes taps to bookmarking, a support email or sharing.
 * Bookmark results invalidate the options menu, which redraws the toggle from the new state.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.sync.SyncUserService;
import com.qualadex.android.viewmodel.BookmarkStateViewModel;
import com.qualadex.android.viewmodel.CategoryAssetViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;

import java.util.Locale;

public abstract class FlashcardContainerFragment extends BasePagerFragment {
  //////////
  // CONST
  //////////

  public static final String KEY_FLASHCARD_SHARE_DATA = "key_flaschard_share_data";

  public static final long TIP_DELAY_SHOW_TIME = 2000;
  public static final long TIP_DELAY_HIDE_TIME = 5500;

  ////////////
  // MEMBERS
  ////////////

  protected FlashcardStatus mFlashcardStatus;
  /**
   * Set only by the bookmark observer, so it stays null until loading finishes, or for good when
   * the destination is the internal learning module asset.
   */
  protected BookmarkState mBookmarkState;
  protected CategoryAsset mCategoryAsset;
  /**
   * Read from the navigation extras; when the key is absent it is null and the share item is
   * hidden and disabled.
   */
  protected FlashcardShareData mFlashcardShareData;

  protected Handler mHandler;
  protected boolean mFlipped;
  /**
   * Bound to this instance, so a subclass override of showTip or hideTip is what runs, and the
   * same Runnable object can be handed to mHandler each time.
   */
  protected Runnable mRunnableShowTip = FlashcardContainerFragment.this::showTip;
  protected Runnable mRunnableHideTip = FlashcardContainerFragment.this::hideTip;

  ////////////////
  // VIEW MODELS
  ////////////////

  FlashcardAssetViewModel mFlashcardAssetViewModel;
  /**
   * Both stay null when onCreate skips them; setFlashcardFavorite checks for that.
   */
  CategoryAssetViewModel mCategoryAssetViewModel;
  BookmarkStateViewModel mBookmarkStateViewModel;

  //////////
  // STATIC
  //////////

  public static void invokeTalkToAnExpert(FlashcardContainerFragment fragment) {
    fragment.showTalkToAnExpert();
  }

  public static void invokeToggleFavoriteMenuItem(FlashcardContainerFragment fragment, MenuItem menuItem) {
    fragment.toggleFavoriteMenuItem(menuItem);
  }

  public static void invokeUpdateFavoriteMenuItem(FlashcardContainerFragment fragment, MenuItem menuItem) {
    fragment.updateFavoriteMenuItem(menuItem);
  }

  /**
   * Static, so a caller can reset a flashcard's stored state without a fragment; save is passed
   * through and the third AssetHelper argument is fixed at false.
   */
  public static void resetFlashcard(@NonNull Context context,
                                    @NonNull FlashcardAsset asset,
                                    boolean save) {
    Debug.v("save: %b", save);
    AssetHelper.resetFlashcardState(context, asset, false, save);
  }

  /////////////
  // METHODS
  /////////////

  // Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Debug.v();

    mHandler = new Handler();

    mFlashcardStatus = FlashcardStatus.getInstance(mContext);

    mFlashcardShareData = mNavigationItemAsset.getExtraBundle().getParcelable(KEY_FLASHCARD_SHARE_DATA);

    ViewModelProvider provider = new ViewModelProvider(this);

    mFlashcardAssetViewModel = provider.get(FlashcardAssetViewModel.class);
    // The observer swaps mAsset for the loaded flashcard before the hook runs, so the subclass
    // always sees the latest asset. mAsset must already be a FlashcardAsset here, since this load
    // and the ones below cast it for its id and category id.
    mFlashcardAssetViewModel.getData().observe(this, flashcardAsset -> {
      mAsset = flashcardAsset;
      onFlashcardUpdated();
    });
    loadFlashcard();

    // For quiz groupings mCategoryAsset stays null, so updateCategoryTitle does nothing and the
    // expert email gets a null category for its path.
    if (!NavigationDestination.isQuizGrouping(mNavigationItemAsset.getNavigationDestination())) {
      mCategoryAssetViewModel = provider.get(CategoryAssetViewModel.class);
      mCategoryAssetViewModel.setArguments(mNavigationItemAsset, ((FlashcardAsset) mAsset).getCategoryId());
      mCategoryAssetViewModel.getData().observe(this, categoryAsset -> {
        mCategoryAsset = categoryAsset;
        onCategoryUpdated();
      });
      mCategoryAssetViewModel.loadData(mContext);
    }

    if (!"internal_learning_module_asset".equals(mNavigationItemAsset.getNavigationDestination())) {
      mBookmarkStateViewModel = provider.get(BookmarkStateViewModel.class);
      // Invalidating the menu makes onCreateMenu run again, which redraws the bookmark item from
      // the new state.
      mBookmarkStateViewModel.getData().observe(this, bookmarkState -> {
        mBookmarkState = bookmarkState;
        ((Activity) mContext).invalidateOptionsMenu();
      });
      // Passes null where setFlashcardFavorite passes the chosen boolean.
      mBookmarkStateViewModel.loadData(mContext, mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId(), null);
    }

    // Tied to this fragment at RESUMED, so the provider is added once the fragment resumes and
    // removed when it drops below that state.
    requireActivity().addMenuProvider(new MenuProvider() {
      @Override
      public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        MenuItem item = menu.findItem(R.id.action_mark_importance);
        if (item != null) {
          invokeUpdateFavoriteMenuItem(FlashcardContainerFragment.this, item);
        }

        item = menu.findItem(R.id.action_share);
        if (item != null) {
          item.setVisible(mFlashcardShareData != null);
          item.setEnabled(mFlashcardShareData != null);
        }
      }

      @Override
      public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        Debug.v(menuItem);

        boolean result = false;

        int itemId = menuItem.getItemId();
        // Returns true only for the three ids handled here; any other id returns false so other
        // menu handlers can take it.
        if (itemId == R.id.action_mark_importance) {
          invokeToggleFavoriteMenuItem(FlashcardContainerFragment.this, menuItem);
          result = true;
        } else if (itemId == R.id.action_talk_to_an_expert) {
          invokeTalkToAnExpert(FlashcardContainerFragment.this);
          // analytics
          Analytics.trackEvent(mContext.getString(R.string.event_improved_asset), mAnalyticsProperties);
          result = true;
        } else if (itemId == R.id.action_share) {
          // Added before sharing so the source property travels in the analytics map given to
          // ShareHelper.
          addAnalyticsProperty(R.string.property_source, mContext.getString(R.string.value_question));
          ShareHelper.shareFlashcard(
                  (Activity) mContext,
                  mFlashcardShareData,
                  mAsset.getId(),
                  mAnalyticsProperties);
          result = true;
        }
        return result;
      }
    }, this, Lifecycle.State.RESUMED);

    // getBoolean yields false when the extra is absent, so the property reads "false" for normal
    // starts.
    addAnalyticsProperty(R.string.property_item_delivery, String.valueOf(mNavigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery")));
  }

  @Override
  public void onResume() {
    super.onResume();
    Debug.v();

    // title
    updateCategoryTitle();
  }

  public void loadFlashcard() {
    mFlashcardAssetViewModel.loadData(
            mContext,
            mAsset.getId(),
            ((FlashcardAsset) mAsset).getCategoryId(),
            mNavigationItemAsset.getNavigationDestination(),
            true,
            true);
  }

  public abstract void onFlashcardUpdated();

  public abstract void onCategoryUpdated();

  /**
   * Acts only when the fragment is resumed and a category is loaded; otherwise the onResume call
   * sets the title later.
   */
  public void updateCategoryTitle() {
    Debug.v("visible: %b, category: %s", isResumed(), mCategoryAsset == null ? "null" : mCategoryAsset.getName());

    // title
    if (isResumed() && mCategoryAsset != null) {
      setToolbarTitle(mCategoryAsset.getName());
    }
  }

  public void updateFlashcardStatus(int status) {
    Debug.v(status);

    // 0 means no status to record
    if (mAsset == null || status == 0) {
      return;
    }

    // Stores the status on the flashcard first, then records its readable name for analytics and,
    // if item delivery is on, schedules a user sync.
    AssetHelper.updateFlashcardState(mContext, (FlashcardAsset) mAsset, status, null, null, null, null);

    addAnalyticsProperty(R.string.property_asset_marked_as, mFlashcardStatus.getStatusString(status));

    // sync
    if (ItemDeliveryHelper.isItemDeliveryEnabled(mContext)) {
      SyncUserService.schedule(mContext, 3);
    }
  }

  /**
   * No-op hooks for subclasses that show or hide a tip.
   */
  public void showTip() {
  }

  public void hideTip() {
  }

  /**
   * The title doubles as the toggle's state. Important shows the "mark unimportant" title and the
   * important icon; not important shows the reverse. The icon is left unchanged if the drawable
   * cannot be loaded.
   */
  private void setFavoriteMenuItem(MenuItem menuItem, boolean important) {
    Debug.v("menuItem: %s, favorite: %b", menuItem, important);
    if (menuItem != null) {
      @DrawableRes int drawableId;
      if (important) {
        menuItem.setTitle(R.string.mark_unimportant);
        drawableId = R.drawable.ic_action_important;
      } else {
        menuItem.setTitle(R.string.mark_important);
        drawableId = R.drawable.ic_action_not_important;
      }
      Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
      if (drawable != null) {
        menuItem.setIcon(drawable);
      }
    }
  }

  private void setFlashcardFavorite(boolean important) {
    Debug.v(important);
    // Without a bookmark view model (the internal learning module case) nothing is stored.
    // Otherwise the new state comes back through the observer, which refreshes the menu.
    if (mAsset != null && mBookmarkStateViewModel != null) {
      mBookmarkStateViewModel.loadData(
              mContext,
              mAsset.getId(),
              ((FlashcardAsset) mAsset).getCategoryId(),
              important);
      // Only marking is tracked; unmarking sends no event.
      if (important) {
        // analytics
        Analytics.trackEvent(mContext.getString(R.string.event_bookmarked_practice_question), mAnalyticsProperties);
      }
    }
  }

  private void showTalkToAnExpert() {
    Debug.v();

    String assetText = null;
    if (mAsset != null) {
      // Builds HTML paragraphs: the category path, then the question, the id and the rationale,
      // each behind a localized label.
      assetText = String.format(
              Locale.getDefault(),
              "%s<p>%s: %s</p><p>%s: %s</p><p>%s: %s</p>",
              Utils.generateCategoryPathString(mContext, mCategoryAsset),
              getString(R.string.question),
              ((FlashcardAsset) mAsset).getQuestion(),
              getString(R.string.flashcard_id),
              mAsset.getId(),
              getString(R.string.explanation),
              ((FlashcardAsset) mAsset).getRationale());
    }

    new Utils.SupportEmailIntentBuilder((Activity) mContext)
            .setBody(getString(R.string.email_intro, assetText) + Utils.getAppAndDeviceInfo(mContext))
            .startIntent();
  }

  private void toggleFavoriteMenuItem(MenuItem menuItem) {
    Debug.v();
    if (menuItem != null) {
      // If the title currently reads "mark unimportant", the card is bookmarked and favorite
      // becomes false; any other title, such as "mark important", gives true.
      boolean favorite = !((String) menuItem.getTitle()).equals(getString(R.string.mark_unimportant));
      setFavoriteMenuItem(menuItem, favorite);
      setFlashcardFavorite(favorite);
    }
  }

  private void updateFavoriteMenuItem(MenuItem menuItem) {
    Debug.v();
    // With no loaded bookmark state the item keeps its inflated title and icon.
    if (mBookmarkState != null) {
      setFavoriteMenuItem(menuItem, !mBookmarkState.isDeleted());
    }
  }
}
