package com.qualadex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.ui.CustomBaseLayout;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {

	public static final String ARGS_SPLASH_RESULTS = "args_splash_results";

	private long appStartTime;

	/**
	 * Flag indicating if the sync service has notified this activity that an update is in progress.
	 */
	private boolean mContentUpdateInProgress;
	private LoadingDialogFragment mLoadingDialog;
	private BroadcastReceiver mBroadcastReceiver;

	// FragmentActivity
	protected Context mContext;
	protected FragmentManager mFragmentManager;

	// Views
	protected CoordinatorLayout mCoordinatorLayout;
	private AppBarLayout mAppBarLayout;
	protected Toolbar mToolbar;
	private ActionBar mActionBar;
	@Nullable
	private CustomBaseLayout mCustomBaseLayout;

	// Extras
	protected NavigationItemAsset mNavigationItemAsset;
	protected ArrayList<Asset> mAssets;

	/**
	 * @return The layout.
	 */
	public abstract int getContentView();

	public static boolean isActivityUserAuthenticating(BaseActivity activity) {
		return activity.isUserAuthenticating();
	}

	private boolean isUserAuthenticating() {
		Debug.v();
		boolean isSplashActivity = mContext instanceof SplashActivity;
		boolean isUserAccountActivity = mContext instanceof UserAccountActivity;
		boolean isUserProfile = false;
		if (isUserAccountActivity) {
			// Safe to read because onCreate always replaces a null navigation item with an empty
			// one, but this must not run before onCreate.
			Bundle bundle = mNavigationItemAsset.getExtraBundle();
			int action = bundle.getInt("key_user_action");
			isUserProfile = action == 106;
		}
		Debug.v("Splash: %b, UserAccount: %b, Profile: %b", isSplashActivity, isUserAccountActivity, isUserProfile);
		// && binds tighter than ||, so this reads Splash OR (UserAccount AND NOT profile); the
		// profile screen (action 106) counts as not authenticating.
		boolean userIsAuthenticating = isSplashActivity || isUserAccountActivity && !isUserProfile;
		Debug.v("userIsAuthenticating: %b", userIsAuthenticating);
		return userIsAuthenticating;
	}

	/**
	 * @return The optional layout.
	 */
	@Nullable
	public CustomBaseLayout getCustomBaseLayout() {
		return mCustomBaseLayout;
	}

	/**
	 * Shows or hides the upgrading dialog depending on the stored sync state.
	 */
	public void checkForSyncUpgradeDialogStatus() {
		Debug.v();

		// Check and see if a sync is currently in progress.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean forcedContentUpdate =
				preferences.getBoolean("SYNC_FORCED_CONTENT_UPDATE", false);
		boolean priorityAssets =
				preferences.getBoolean("SYNC_PRIORITY_ASSETS", false);

		showAppIsUpgradingDialog(forcedContentUpdate || priorityAssets, true);
	}

	/**
	 * @return The coordinator layout, used for Snackbar display and the video overlay.
	 */
	@Nullable
	public CoordinatorLayout getCoordinatorLayout() {
		return mCoordinatorLayout;
	}

	/**
	 * Removes the fullscreen video overlay, if it is shown.
	 *
	 * @return True if successful. False otherwise.
	 */
	public boolean hideHTML5FullscreenVideo() {
		Debug.v();
		boolean successful = false;
		if (mCoordinatorLayout != null) {
			View videoLayout = mCoordinatorLayout.findViewById(R.id.video_overlay);
			if (videoLayout != null) {
				// The overlay's tag holds the callback stored by showHTML5FullscreenVideo; the
				// WebView must be told the custom view is gone before it is removed.
				WebChromeClient.CustomViewCallback customViewCallback = (WebChromeClient.CustomViewCallback) videoLayout.getTag();
				customViewCallback.onCustomViewHidden();
				mCoordinatorLayout.removeView(videoLayout);
				showSystemUi();
				successful = true;
			}
		}
		Debug.v("successful: %b", successful);
		return successful;
	}

	/**
	 * Hide/show the toolbar.
	 *
	 * @param hide True if the toolbar should be hidden; false otherwise.
	 */
	public void hideToolbar(boolean hide) {
		Debug.v(hide);
		if (mAppBarLayout != null) {
			mAppBarLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.v();

		// Save the context.
		mContext = this;

		// Save the fragment manager for later use.
		mFragmentManager = getSupportFragmentManager();

		setContentView(getContentView());

		// Optional base layout; may be missing from the content view.
		mCustomBaseLayout = findViewById(R.id.base_layout);

		mCoordinatorLayout = findViewById(R.id.coordinator_layout);

		// Load the navigation item asset and any assets from intent parcel.
		Intent intent = getIntent();
		// Both extras come from one nested bundle; a missing bundle leaves both fields null until
		// the defaults below.
		Bundle extras = intent.getBundleExtra("key_intent_extra");
		if (extras != null) {
			mNavigationItemAsset = extras.getParcelable("key_navigation_item_asset");
			mAssets = extras.getParcelableArrayList("key_assets");
		}

		// Create objects if null to prevent null pointers.
		if (mNavigationItemAsset == null) {
			mNavigationItemAsset = new NavigationItemAsset();
		}
		if (mAssets == null) {
			mAssets = new ArrayList<>();
		}

		Debug.v("Navigation item: %s, assets: %s", mNavigationItemAsset, mAssets.size());

		// Set up the toolbar.
		setupToolbar();

		// Setup the receiver that will fire on app upgrade and progress.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Debug.v("Broadcast received: %s", intent);

				String action = intent.getAction();
				// Intents with no action are ignored so the switch below never sees a null string.
				if (action == null) {
					return;
				}

				switch (action) {
					case "SYNC_PRIORITY_ASSETS":
					case "SYNC_FORCED_CONTENT_UPDATE": {
						Debug.v();

						checkForSyncUpgradeDialogStatus();
						break;
					}

					case "com.qualadex.agnpcertification.MESSAGES_STATUS_UPDATED": {
						Debug.v("Fentetec messages status updated");
						messagesStatusUpdated();
						break;
					}

					case "com.qualadex.agnpcertification.SYNC_AUTHENTICATE": {
						Debug.v("Re-authenticate user request.");
						// Skipped while the user is already on the splash or sign-in screen, so a
						// session-expired broadcast does not open a second sign-in screen on top
						// of it.
						if (!isActivityUserAuthenticating(BaseActivity.this)) {
							// Missing extra defaults to 102, which does not match 100, so only an
							// explicit sign-in action opens the user account screen.
							int userAction = intent.getIntExtra("key_user_action", 102);
							if (userAction == 100) {
								Debug.v("Requested user sign in.");
								FragmentFactory.startUserAccountActivityForResults(BaseActivity.this, getIntent(),
										null, getString(R.string.ua_message_session_expired_please_sign_back_in), userAction);
							}
						}
						break;
					}

					case "broadcast_upgrade_screen": {
						// Launch upgrade screen
						Debug.v("Broadcast upgrade screen");
						FragmentFactory.showUpgradeScreen(mContext);
						break;
					}

					default: {
						break;
					}
				}
			}
		};

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {

				// See if we should first hide the content...
				if (hideHTML5FullscreenVideo()) {
					// Successfully removed the full screen view.
					return;
				}

				// Handle UP navigations and back navigations the same. If there is something in the back
				// stack, pop it.
				int count = mFragmentManager.getBackStackEntryCount();
				Debug.v("count: %d", count);
				// The count is compared with 1, not 0, so the bottom back stack entry is never
				// popped; with one entry left, back closes the activity instead of showing an
				// empty container.
				if (count > 1) {
					mFragmentManager.popBackStackImmediate();
				} else {

					// Nothing more to pop, close the activity.
					finish();
				}
			}
		});

		addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
				inflateMenu(menu, inflater);
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem item) {
				Debug.v();
				int id = item.getItemId();
				if (id == android.R.id.home) {
					return onUpPressed();
				}

				if (id == R.id.action_talk_to_an_expert) {
					new Utils.SupportEmailIntentBuilder((Activity) mContext).startIntent();
					return true;
				}

				if (id == R.id.user_account) {

					NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
					navigationItemAsset.setNavigationDestination("user_account");

					// Add a user action to optionally trigger a specific event.
					Bundle bundle = navigationItemAsset.getExtraBundle();
					bundle.putInt("key_user_action", 106);

					FragmentFactory.setFragment(BaseActivity.this, navigationItemAsset);
					return true;
				}

				if (id == R.id.action_search) {
					NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
					navigationItemAsset.setNavigationDestination("search");
					navigationItemAsset.setName(getString(R.string.search));

					FragmentFactory.setFragment(BaseActivity.this, navigationItemAsset);
					return true;
				}

				if (id == R.id.action_messages) {
					MessageHelper.openMessages(mContext);
					return true;
				}

				return false;
			}
		}, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);
		switch (requestCode) {
			case 71: {
				// Result 0 is RESULT_CANCELED; backing out of this screen closes the whole task
				// rather than returning here.
				if (resultCode == 0) {
					finishAffinity();
				}
				break;
			}

			case 74: {
				// The result intent is dereferenced without a null check in this branch.
				Bundle extras = data.getBundleExtra("key_intent_extra");
				if (extras != null) {
					int event = 0;
					switch (resultCode) {
						case Activity.RESULT_CANCELED: {
							event = R.string.event_abandoned_custom_quiz_creation;
							break;
						}

						case Activity.RESULT_OK: {
							NavigationItemAsset navigationItemAsset =
									extras.getParcelable("key_navigation_item_asset");

							if (navigationItemAsset != null) {
								FragmentFactory.setFragment(this, navigationItemAsset);
							}

							event = R.string.event_started_custom_quiz;
							break;
						}
					}

					// Analytics tracking.
					HashMap<String, String> properties = (HashMap<String, String>) extras.getSerializable("key_analytics_properties");
					// An event of 0 means the result code was neither OK nor CANCELED, so nothing
					// is tracked.
					if ((event != 0) && (properties != null)) {
						Analytics.trackEvent(getString(event), properties);
					}
				}
				break;
			}

			case 81: {
				Debug.v("Catalog Questionnaire");
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						Bundle bundle = data.getBundleExtra("key_intent_extra");
						Debug.v("bundle: %s", bundle);
						// Chain: result bundle, navigation item, its extra bundle, the catalog
						// page, then the dashboard asset; any null link stops the navigation
						// silently.
						NavigationItemAsset navigationItemAsset =
								bundle.getParcelable("key_navigation_item_asset");
						Debug.v("navigationItemAsset: %s", navigationItemAsset);
						if (navigationItemAsset != null) {
							Bundle extra = navigationItemAsset.getExtraBundle();
							CatalogPageAsset catalogPageAsset = extra.getParcelable("key_extra_bundle_asset");
							Debug.v("catalogPageAsset: %s", catalogPageAsset);
							if (catalogPageAsset != null) {
								BaseAsset appDashboardAsset =
										AssetHelper.loadCatalogAppDashboardAsset(mContext, catalogPageAsset.getId());
								Debug.v("appDashboardAsset: %s", appDashboardAsset);
								if (appDashboardAsset != null) {
									CatalogHelper.openDashboard((Activity) mContext, appDashboardAsset.getId());
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Debug.v();

		// Unregister the broadcast receiver.
		if (mBroadcastReceiver != null) {
			Debug.v("Unregistering receiver");
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		}

		// Cancel the loading dialog, dismissing it.
		showAppIsUpgradingDialog(false, false);
		// appStartTime is set in onResume, so the flushed duration covers the time spent in the
		// foreground.
		Analytics.flush(this, appStartTime);
	}


	public void messagesStatusUpdated() {
		// Override in required child activities
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 82: {
				// An empty result array means the permission request was interrupted, so nothing
				// is changed.
				if (grantResults.length > 0) {
					boolean isNotificationsPermissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					Debug.v("Is notification permission granted: %b", isNotificationsPermissionGranted);
					// The push SDK is only touched once it has finished taking off, since shared()
					// is not used before that.
					if (isNotificationsPermissionGranted && UAirship.isFlying()) {
						UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Debug.v();
		appStartTime = System.currentTimeMillis();

		// Register a receiver for updates from the content update service.
		if (mBroadcastReceiver != null) {

			// Set up the intent filter.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("SYNC_FORCED_CONTENT_UPDATE");
			intentFilter.addAction("SYNC_PRIORITY_ASSETS");
			// SYNC_UPDATE is registered but falls to the default case in the receiver and does
			// nothing.
			intentFilter.addAction("com.qualadex.agnpcertification.SYNC_UPDATE");
			intentFilter.addAction("com.qualadex.agnpcertification.SYNC_AUTHENTICATE");
			intentFilter.addAction("com.qualadex.agnpcertification.MESSAGES_STATUS_UPDATED");
			intentFilter.addAction("broadcast_upgrade_screen");

			// Register the receiver.
			Debug.v("Registering receiver");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
		}

		// Check the update status.
		checkForSyncUpgradeDialogStatus();

		// Check if user is entitled.
		if (mCustomBaseLayout != null) {
			mCustomBaseLayout.checkUpgradeFAB(mContext);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Saved state always records action 102, so a recreated activity does not replay a stored
		// user action.
		outState.putInt("key_user_action", 102);
		super.onSaveInstanceState(outState);
	}

	public void inflateMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
		// The product variable chooses between the full base menu and a menu with only the profile
		// item.
		final boolean hideOverflowMenu = AssetHelper.loadProductVar(mContext,
				getString(R.string.hide_overflow_menu), false);
		if (!hideOverflowMenu) {
			inflater.inflate(R.menu.menu_base, menu);
		} else {
			inflater.inflate(R.menu.menu_profile, menu);
		}
	}

	/**
	 * Called when the home (up) menu item is selected; handled as a back press.
	 *
	 * @return True if handled, false otherwise.
	 */
	public boolean onUpPressed() {
		getOnBackPressedDispatcher().onBackPressed();
		return true;
	}

	/**
	 * @return True if update in progress, false otherwise.
	 */
	public boolean isUpdateInProgress() {
		return mContentUpdateInProgress;
	}

	/**
	 * An optional action bar title. Defaults to null... no title.
	 *
	 * @param title        The text.
	 */
	public void setToolbarTitle(@Nullable String title) {
		Debug.v("title: %s", title);
		Spanned spannedTitle = null;
		if (title != null) {
			spannedTitle = Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT);
		}
		if (mActionBar != null) {
			// Subclasses returning false from displayToolbarTitle get no title while analytics
			// still sees it.
			mActionBar.setTitle(displayToolbarTitle() ? spannedTitle : null);
		}
		// Null and empty titles are not tagged for analytics, though the action bar still receives
		// them.
		if (!TextUtils.isEmpty(spannedTitle)) {
			Analytics.tagScreen(String.valueOf(spannedTitle));
		}
	}

	/**
	 * Specify a custom icon to use for the navigation up indicator in place of the default icon.
	 *
	 * @param resId The resource id.
	 */
	public void setHomeAsUpIndicator(@DrawableRes int resId) {
		Debug.v(resId);
		if (mActionBar != null) {
			mActionBar.setHomeAsUpIndicator(resId);
		}
	}

	/**
	 * Called from {@link #onCreate(Bundle)} after setting the content view.
	 */
	public void setupToolbar() {
		Debug.v();
		mAppBarLayout = findViewById(R.id.app_bar);
		if (mAppBarLayout != null) {
			mToolbar = findViewById(R.id.toolbar);
			// The toolbar is only installed when the layout contains an app bar; otherwise
			// mActionBar stays null and the toolbar setters below do nothing.
			setSupportActionBar(mToolbar);
			mActionBar = getSupportActionBar();
			if (mActionBar != null) {

				// Set the action bar title to null in this method by default.
				setToolbarTitle(null);
			}

			// Default to up navigation.
			showHomeAsUp(true);
		}
	}

	/**
	 * Show the annotation overlay.
	 *
	 * @param annotationAsset required.
	 * @param text            optional.
	 * @param parentAsset     optional.
	 */
	public void showAnnotationOverlay(@NonNull AnnotationAsset annotationAsset, @Nullable String text, @Nullable Syncable parentAsset) {
		Debug.v();
		if ((mContext == null)) {
			return;
		}
		// The cast needs a CustomCoordinatorLayout; a plain coordinator layout shows no overlay
		// and logs no event.
		if (mCoordinatorLayout != null & (mCoordinatorLayout instanceof CustomCoordinatorLayout)) {
			CustomCoordinatorLayout coordinatorLayout = (CustomCoordinatorLayout) mCoordinatorLayout;
			coordinatorLayout.showAnnotationOverlay(annotationAsset, text);
			HashMap<String, String> properties = new HashMap<>();
			properties.put(mContext.getString(R.string.property_annotation_id), String.valueOf(annotationAsset.getId()));
			properties.put(mContext.getString(R.string.property_annotated_text), text);
			if (parentAsset != null) {
				properties.put(mContext.getString(R.string.property_asset_id),
						String.valueOf(parentAsset.getId()));

				properties.put(mContext.getString(R.string.property_asset_type),
						parentAsset.getType());
			}
			Analytics.trackEvent(mContext.getString(R.string.event_viewed_annotation), properties);
		}
	}

	/**
	 * Show the chrome client fullscreen overlay.
	 *
	 * @param view     The view.
	 * @param callback The callback.
	 */
	public void showHTML5FullscreenVideo(@NonNull View view, WebChromeClient.CustomViewCallback callback) {
		Debug.v();
		if (mCoordinatorLayout != null) {
			// Inflated with the coordinator as parent for layout params but not attached, so it is
			// added explicitly after the view is placed in the holder.
			ViewGroup videoLayout = (ViewGroup) LayoutInflater.from(mContext)
					.inflate(R.layout.view_video_fullscreen, mCoordinatorLayout, false);
			// The callback is stored on the overlay so hideHTML5FullscreenVideo can find it later.
			videoLayout.setTag(callback);
			ViewGroup videoHolder = videoLayout.findViewById(R.id.video_holder);
			videoHolder.addView(view);
			mCoordinatorLayout.addView(videoLayout);
			hideSystemUi();
		}
	}

	/**
	 * @param enabled True to show home as up; false otherwise.
	 */
	public void showHomeAsUp(boolean enabled) {
		Debug.v(enabled);
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(enabled);
			mActionBar.setHomeButtonEnabled(enabled);
			if (mToolbar != null) {
				// The title margin is only adjusted for toolbars with a logo, leaving room for the
				// up arrow when it is shown and a wider gap when it is not.
				if (mToolbar.getLogo() != null) {
					mToolbar.setTitleMarginStart(
							getResources().getDimensionPixelSize(enabled
											?
											R.dimen.global_padding_small
											:
											R.dimen.global_padding_xlarge
							)
					);
				}
			}
		}
	}

	/**
	 * Used for subclasses to provide give the ability to hide the toolbar title.
	 *
	 * @return True if we want to show the title in the toolbar, false otherwise.
	 */
	public boolean displayToolbarTitle() {
		return true;
	}

	/**
	 * Shows the message in a snackbar.
	 */
	public void showMessage(@StringRes int message) {
		Debug.v();
		showMessage(getString(message));
	}

	public void showMessage(@NonNull String message) {
		Debug.v();
		showMessage(message, 0, null);
	}

	public void showMessage(@NonNull String message, @StringRes int actionMessage, @Nullable View.OnClickListener onClickListener) {
		Debug.v("message: %s", message);
		if (mCoordinatorLayout != null) {
			Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG);
			// 0 means no action button; onClickListener is only used when an action label is
			// given.
			if (actionMessage != 0) {
				snackbar.setAction(actionMessage, onClickListener);
			}
			snackbar.show();
		}
	}

	private void hideSystemUi() {
		Debug.v();

		// Hide the system bars for immersive fullscreen.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@SuppressLint("ApplySharedPref")
	private void showAppIsUpgradingDialog(boolean contentUpdateInProgress, boolean allowRestart) {
		Debug.v("contentUpdateInProgress: %s, allowRestart: %b", contentUpdateInProgress, allowRestart);

		// The flag is stored before the branch below reads it back through isUpdateInProgress(),
		// so subclasses overriding that getter decide whether the dialog shows.
		mContentUpdateInProgress = contentUpdateInProgress;

		if (isUpdateInProgress()) {

			// Show the dialog as it appears that the app is currently upgrading.
			if (mLoadingDialog == null) {
				mLoadingDialog = LoadingDialogFragment.newInstance(getString(R.string.app_is_upgrading));
				mLoadingDialog.show(mContext);
			}
		} else {

			// Hide the dialog as the app is not currently upgrading.
			if (mLoadingDialog != null) {
				mLoadingDialog.cancel();
				mLoadingDialog = null;

				// Restart the activity once the update has finished.
				if (allowRestart) {
					UserUtils.resetActivity(this);
				}
			}
		}
	}

	private void showSystemUi() {
		Debug.v();
		// Clears the fullscreen and hide-navigation flags set by hideSystemUi.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
