package com.qualadex.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualadex.android.activity.AssetDescriptionActivity;
import com.qualadex.android.activity.ExhibitTabActivity;
import com.qualadex.android.activity.FullscreenActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.activity.LearningModuleActivity;
import com.qualadex.android.activity.QuestionnaireCatalogActivity;
import com.qualadex.android.activity.QuestionnaireOnboardingActivity;
import com.qualadex.android.activity.SearchActivity;
import com.qualadex.android.activity.TieredSubscriptionActivity;
import com.qualadex.android.activity.TiersUpgradeActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.dialog.SubscriptionOptionsBottomSheetDialogFragment;
import com.qualadex.android.dialog.UpgradePlanSectionDialogFragment;
import com.qualadex.android.fragment.AssetDescriptionListFragment;
import com.qualadex.android.fragment.AttachmentsListFragment;
import com.qualadex.android.fragment.BaseFragment;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.CatalogPageFragment;
import com.qualadex.android.fragment.CatalogPricingFragment;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.fragment.CategoriesHeaderFragment;
import com.qualadex.android.fragment.ChecklistFragment;
import com.qualadex.android.fragment.ContentSourceFragment;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.fragment.DashboardWidgetFragment;
import com.qualadex.android.fragment.DiscussionsListFragment;
import com.qualadex.android.fragment.GroupingListFragment;
import com.qualadex.android.fragment.LearningModulesListFragment;
import com.qualadex.android.fragment.LibraryFragment;
import com.qualadex.android.fragment.LibraryListFragment;
import com.qualadex.android.fragment.MessageFragment;
import com.qualadex.android.fragment.MessageStreamFragment;
import com.qualadex.android.fragment.NavigationFragment;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.fragment.ProgressFragment;
import com.qualadex.android.fragment.QuizReviewFragment;
import com.qualadex.android.fragment.ResetPasswordFragment;
import com.qualadex.android.fragment.ScenarioReviewFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.SocialProofDetailsFragment;
import com.qualadex.android.fragment.StudyGoalFragment;
import com.qualadex.android.fragment.SubscriptionPreferredFragment;
import com.qualadex.android.fragment.TodoListFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.fragment.UpdatePasswordFragment;
import com.qualadex.android.fragment.UserProfileFragment;
import com.qualadex.android.fragment.WelcomeFragment;
import com.qualadex.android.fragment.WidgetStartExpandedFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Only static methods and string constants; nothing is kept between calls.
 */
public class FragmentFactory {

	/**
	 * Key under which buildIntentBundle stores the navigation item in the bundle handed to a
	 * started activity.
	 */
	public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";

	/**
	 * Key inside a navigation item's extra bundle for the asset a destination acts on, such as a
	 * catalog page, purchase order, category or topic; the upgrade, topic and deep-link paths read
	 * it.
	 */
	public static final String KEY_EXTRA_BUNDLE_ASSET = "key_extra_bundle_asset";

	public static final String KEY_EXTRA_ITEM_UNLOCKED = "key_extra_item_unlocked";

	/**
	 * Key for the optional asset list in the intent bundle; a null list is stored as null.
	 */
	public static final String KEY_ASSETS = "key_assets";

	/**
	 * Prefix for extra parcelables; buildIntentBundle appends each extra's index, so the keys run
	 * key_extras0, key_extras1 and so on.
	 */
	public static final String KEY_EXTRAS = "key_extras";

	/**
	 * Intent extra name under which every activity started here receives its bundle.
	 */
	public static final String KEY_INTENT_EXTRA = "key_intent_extra";

	/**
	 * Packs a navigation item, an optional asset list and any number of extra parcelables into one
	 * Bundle. Extras keep their order through the key suffix: passing (a, b) yields key_extras0 =
	 * a and key_extras1 = b. A null entry is still stored under its own index, so readers can rely
	 * on positions. With no extras, no extra keys are added.
	 */
	public static Bundle buildIntentBundle(@NonNull NavigationItemAsset navigationItemAsset,
										   @Nullable ArrayList<? extends BaseAsset> assets,
										   @Nullable Parcelable... extras) {

		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
		bundle.putParcelableArrayList(KEY_ASSETS, assets);

		// extras is a null array when a caller passes a bare null for the varargs; an empty array
		// just skips the loop.
		if (extras != null) {
			for (int i = 0, l = extras.length; i < l; i++) {
				String key = KEY_EXTRAS + i;
				Parcelable parcelable = extras[i];
				bundle.putParcelable(key, parcelable);
			}
		}

		return bundle;
	}

	/**
	 * Chooses between asking the user and going straight to an upgrade screen, based on how many
	 * catalog pages offer the locked asset and whether the base plan also covers it. Two or more
	 * pages, or at least one page plus the base plan, open the selection dialog. Exactly one page
	 * with no base plan goes straight to that page's upgrade. Zero pages go to the generic upgrade
	 * with no catalog page, even when includesBasePlan is true, because the base-plan arm also
	 * needs a size above zero.
	 */
	private static void checkCatalogOptionsAndStartSpecificUpgradeNavigation(@NonNull Activity activity,
																			 @NonNull NavigationItemAsset navigationItemAsset,
																			 @NonNull UserAsset user,
																			 @NonNull ArrayList<CatalogPageAsset> catalogPageAssets,
																			 boolean includesBasePlan) {

		Debug.v();

		if (catalogPageAssets.size() > 1 || (includesBasePlan && catalogPageAssets.size() > 0)) {
			Debug.v("Multiple catalog options OR base plan + catalogs");
			displayUserSelectionUpgradeScreen(activity, navigationItemAsset, user, catalogPageAssets, includesBasePlan);
		} else if (catalogPageAssets.size() == 1) {
			Debug.v("Only one catalog option, opening catalog upgrade screen");
			startSpecificUpgradeNavigation(activity, navigationItemAsset, user, catalogPageAssets.get(0));
		} else {
			Debug.v("No catalogs");
			startSpecificUpgradeNavigation(activity, navigationItemAsset, user, null);
		}
	}

	/**
	 * Replaces the content of R.id.container and records the transaction on the back stack under
	 * the fragment's simple class name, which is also its tag. Back navigation therefore returns
	 * to the previous fragment, and the fragment can be found by tag. commitAllowingStateLoss lets
	 * the commit proceed after the activity has saved its state, at the cost that the change may
	 * be lost if that state is later restored.
	 */
	public static void commitFragment(@NonNull FragmentManager fragmentManager,
									  @Nullable Fragment fragment) {

		Debug.v(fragment);

		if (fragment != null) {
			String tag = fragment.getClass().getSimpleName();
			fragmentManager.beginTransaction()
				.replace(R.id.container, fragment, tag)
				.addToBackStack(tag)
				.commitAllowingStateLoss();
		} else {
			// Reached when getFragment matched no destination, or showed the subscription options
			// sheet instead of returning a fragment.
			Debug.v("No fragment specified");
		}
	}

	/**
	 * Builds the fragment for the item and commits it into the activity's container; as the cast
	 * requires, the activity must be a FragmentActivity.
	 */
	private static void commitFragment(@NonNull Activity activity,
									   @NonNull NavigationItemAsset navigationItemAsset) {
		Debug.v();
		commitFragment(((FragmentActivity) activity).getSupportFragmentManager(),
			getFragment(activity, navigationItemAsset));
	}

	/**
	 * Shows a cancelable dialog built from the catalog pages and the base-plan flag, and puts off
	 * navigation until the user picks an entry. The listener captures the activity, item and user,
	 * so the item is rewritten only at selection time. Cancelling leaves the item and the screen
	 * unchanged.
	 */
	private static void displayUserSelectionUpgradeScreen(@NonNull final Activity activity,
														  @NonNull final NavigationItemAsset navigationItemAsset,
														  @NonNull final UserAsset user,
														  @NonNull ArrayList<CatalogPageAsset> catalogPageAssets,
														  boolean includesBasePlan) {
		Debug.v();

		//display dialog Fragment to let user choose product they want to upgrade to
		UpgradePlanSectionDialogFragment selectionFragment =
			UpgradePlanSectionDialogFragment.newInstance(catalogPageAssets, includesBasePlan);
		selectionFragment.setCancelable(true);
		selectionFragment.setOnItemSelectedNotification(
			catalogPageAsset -> {
				Debug.v("itemSelected: %s", catalogPageAsset);

				startSpecificUpgradeNavigation(activity, navigationItemAsset, user, catalogPageAsset);
			}
		);
		// show takes the activity as a FragmentActivity, so this path needs one.
		selectionFragment.show((FragmentActivity) activity);
	}

	/**
	 * Collects flashcards from every category that passes two filters. Its type must match the
	 * start category's type, where a start type of 0 accepts every type, and it must be either
	 * free or bought as premium. With withFlashcardStatus only unanswered cards are loaded;
	 * without it, all cards of each passing category are loaded. For example, a start type of 5
	 * over categories of type 5 (free), 5 (locked) and 7 (free) loads only from the first.
	 */
	private static ArrayList<FlashcardAsset> getFlashcardsForCategories(@NonNull Context context,
																		@NonNull CategoryAsset startCategory,
																		@NonNull ArrayList<CategoryAsset> allCategories,
																		boolean withFlashcardStatus) {
		Debug.v();

		ArrayList<FlashcardAsset> flashcards = new ArrayList<>();

		// Loop through flashcard categories to determine which were purchased or free
		for (CategoryAsset categoryAsset : allCategories) {
			if ((startCategory.getCategoryTypeId() == 0 || startCategory.getCategoryTypeId() == categoryAsset.getCategoryTypeId()) &&
					(categoryAsset.isPurchaseOrderFree(context) || categoryAsset.isPurchaseOrderPremiumPurchased())) {
				if (withFlashcardStatus) {
					flashcards.addAll(AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(context, null,
							categoryAsset.getId(),
							FlashcardStatus.getInstance(context).unanswered,
							true));
				} else {
					flashcards.addAll(AssetHelper.loadFlashcards(context, categoryAsset.getId(), false));
				}
			}
		}

		return flashcards;
	}

	/**
	 * Maps the item's destination string to a new fragment instance, or to null when no case
	 * matches. The destination must be non-null, since a Java switch on a null String throws
	 * NullPointerException. Each factory receives the item, so the fragment reads its own
	 * arguments from it.
	 */
	@Nullable
	public static Fragment getFragment(@NonNull Context context,
									   @NonNull NavigationItemAsset navigationItemAsset) {
		Debug.v("NavigationItem: %s", navigationItemAsset);

		BaseFragment fragment = null;

		switch (navigationItemAsset.getNavigationDestination()) {
			case "home_reference":
			case "dashboard":
			case "home":
				fragment = DashboardWidgetFragment.newInstance(navigationItemAsset);
				break;

			case "internal_player":
				fragment = PlayerFragment.newInstance(navigationItemAsset);
				break;

			case "internal_asset_description_list":
				fragment = AssetDescriptionListFragment.newInstance(navigationItemAsset);
				break;

			case "internal_message":
				fragment = MessageFragment.newInstance(navigationItemAsset);
				break;

			case "library":
				fragment = LibraryFragment.newInstance(navigationItemAsset);
				break;

			case "internal_library_list":
				fragment = LibraryListFragment.newInstance(navigationItemAsset);
				break;

			case "navigation_group":
				fragment = NavigationFragment.newInstance(navigationItemAsset, navigationItemAsset.getResourceId());
				break;

			case "messages":
				fragment = MessageStreamFragment.newInstance(navigationItemAsset);
				break;

			case "user_account":
				// If no user action was specified, default to the user profile screen.
				if (navigationItemAsset.getExtraBundle().getInt("key_user_action") == 0) {
					navigationItemAsset.getExtraBundle().putInt("key_user_action", 106);
				}
				// getInt returns 0 for a missing key, so an absent action also ends up at case
				// 106. The default is written back into the item's extra bundle, so later readers
				// of the same item see 106. Any code outside the six listed leaves fragment null.
				switch (navigationItemAsset.getExtraBundle().getInt("key_user_action")) {
					case 100:
						fragment = SignInFragment.newInstance(navigationItemAsset);
						break;
					case 101:
						fragment = SignUpFragment.newInstance(navigationItemAsset);
						break;
					case 103:
						fragment = ResetPasswordFragment.newInstance(navigationItemAsset);
						break;
					case 104:
						fragment = UpdatePasswordFragment.newInstance(navigationItemAsset);
						break;
					case 106:
						fragment = UserProfileFragment.newInstance(navigationItemAsset);
						break;
					case 105:
						fragment = WelcomeFragment.newInstance(navigationItemAsset);
						break;
				}
				break;

			case "attachments":
				fragment = AttachmentsListFragment.newInstance(navigationItemAsset);
				break;

			case "interactive_case_studies":
			case "grouping_categories":
				fragment = GroupingListFragment.newInstance(navigationItemAsset);
				break;

			case "scenario_categories":
			case "flashcard_categories":
			case "term_categories":
			case "quiz_categories":
			case "quizzes":
				fragment = CategoriesHeaderFragment.newInstance(navigationItemAsset);
				break;

			case "topic":
			case "interactive_case_study":
				fragment = TopicFragment.newInstance(navigationItemAsset);
				break;

			case "discussions":
				fragment = DiscussionsListFragment.newInstance(navigationItemAsset);
				break;

			case "attachment_categories":
			case "learning_module_categories":
				fragment = CategoriesFragment.newInstance(navigationItemAsset);
				break;

			case "internal_start_widget_expanded":
				fragment = WidgetStartExpandedFragment.newInstance(navigationItemAsset);
				break;
			case "progress_grouping":
			case "progress":
				fragment = ProgressFragment.newInstance(navigationItemAsset, null);
				break;
			case "todo_list":
				fragment = TodoListFragment.newInstance(navigationItemAsset);
				break;
			case "catalog":
				fragment = CatalogFragment.newInstance(navigationItemAsset);
				break;
			case "catalog_page":
				fragment = CatalogPageFragment.newInstance(navigationItemAsset);
				break;
			case "learning_modules":
				fragment = LearningModulesListFragment.newInstance(navigationItemAsset);
				break;
			case "custom_quiz":
			case "custom_quiz_grouping":
				fragment = CustomQuizListFragment.newInstance(navigationItemAsset);
				break;
			case "internal_user_quiz_builder":
				fragment = CustomQuizBuilderFragment.newInstance(navigationItemAsset);
				break;
			case "internal_quiz_review":
			case "internal_custom_quiz_review":
			case "internal_quiz_grouping_review":
				fragment = QuizReviewFragment.newInstance(navigationItemAsset);
				break;
			case "internal_upgrade_fragment_inapp_catalog":
				// setupNavigationUpgradeFragment puts the catalog page here before assigning this
				// destination; the cast expects a CatalogPageAsset or null.
				fragment = CatalogPricingFragment.newInstance(navigationItemAsset,
						(CatalogPageAsset) navigationItemAsset.getExtraBundle().getParcelable(KEY_EXTRA_BUNDLE_ASSET));
				break;
			case "internal_upgrade_fragment_subs_preferred":
				// setupNavigationUpgradeFragment assigns this destination only together with a
				// non-null purchase order under KEY_EXTRA_BUNDLE_ASSET.
				fragment = SubscriptionPreferredFragment.newInstance(navigationItemAsset,
						(PurchaseOrderAsset) navigationItemAsset.getExtraBundle().getParcelable(KEY_EXTRA_BUNDLE_ASSET));
				break;
			case "internal_upgrade_fragment_subs_options":
				// Shown as a bottom sheet instead of being returned: fragment stays null, and the
				// context must be a FragmentActivity.
				SubscriptionOptionsBottomSheetDialogFragment
					.newInstance(navigationItemAsset).show((FragmentActivity) context);
				break;
			case "internal_checklist":
				fragment = ChecklistFragment.newInstance(navigationItemAsset);
				break;
			case "internal_study_goal":
				fragment = StudyGoalFragment.newInstance(navigationItemAsset);
				break;
			case "internal_social_proof_details":
				fragment = SocialProofDetailsFragment.newInstance(navigationItemAsset);
				break;
			case "internal_content_source":
				fragment = ContentSourceFragment.newInstance(navigationItemAsset);
				break;
			case "internal_scenario_review":
				fragment = ScenarioReviewFragment.newInstance(navigationItemAsset);
				break;
		}

		Debug.v(fragment);

		// Runs on every call, whatever the switch produced, marking a view of this destination and
		// resource id in the to-do list.
		TodoListHelper.updateTodoListItemStatesForTodoItemType(context,
			"view_navigation_item", navigationItemAsset.getNavigationDestination(),
			navigationItemAsset.getResourceId());

		return fragment;
	}

	/**
	 * Picks between the tiered subscription screen and the subscription options screen. The tiered
	 * classification id is a product variable that defaults to 0; a positive value equal to the
	 * user's classification id selects the tiered screen. For example, a variable of 4 and a user
	 * in classification 4 give internal_upgrade_fragment_subs_tiered, while a variable of 0 always
	 * gives internal_upgrade_fragment_subs_options.
	 */
	@NonNull
	public static String getNavigationBaseUpgradeFragmentDestination(@NonNull Context context, @NonNull UserAsset user) {

		Debug.v();

		String navigationItem;
		int tiered = AssetHelper.loadProductVar(context,
			context.getString(R.string.tiered_subscription_classification_id), 0);

		Debug.v("classificationId: %d", tiered);

		if (tiered > 0 && (user.getClassificationId() == tiered)) {
			navigationItem = "internal_upgrade_fragment_subs_tiered";
			Debug.v("Tiered subscription upgrade screen");
		} else {
			navigationItem = "internal_upgrade_fragment_subs_options";
			Debug.v("Subscription upgrade screen");
		}

		Debug.v("navigationDestination: %s", navigationItem);
		return navigationItem;
	}

	/**
	 * Returns the activity class that should host the item, or null when no activity is to be
	 * started. When assets are given the answer is ViewPagerActivity, or ExhibitTabActivity for
	 * internal_exhibit. Without assets, a null destination gives null. The upgrade and email
	 * destinations start their own flows as a side effect and also give null, which the caller
	 * treats as nothing more to do. Any unlisted destination falls to ViewActivity.
	 */
	public static Class<?> getNewActivityClass(@NonNull Activity activity,
											   @NonNull NavigationItemAsset navigationItem,
											   @Nullable ArrayList<? extends BaseAsset> assets) {

		Debug.v(navigationItem);

		Class<?> activityClass = ViewPagerActivity.class;

		// If assets are available, start the detail view of a specific screen instead.
		if (assets != null) {
			if ("internal_exhibit".equals(navigationItem.getNavigationDestination())) {
				activityClass = ExhibitTabActivity.class;
			}
		} else {
			// Reset so that a null destination, the upgrade cases and email all return null.
			activityClass = null;
			if (navigationItem.getNavigationDestination() != null) {
				switch (navigationItem.getNavigationDestination()) {
					case "internal_asset_description":
						activityClass = AssetDescriptionActivity.class;
						break;
					case "search":
					case "topics":
					case "topic_categories":
					case "bookmarks":
						activityClass = SearchActivity.class;
						break;
					case "user_account":
						activityClass = UserAccountActivity.class;
						break;
					case "internal_upgrade_fragment_inapp_catalog":
					case "internal_upgrade_fragment_subs_preferred":
					case "internal_upgrade_fragment_subs_options":
						activityClass = UpgradeActivity.class;
						break;
					case "internal_upgrade_fragment_inapp_tiers":
						activityClass = TiersUpgradeActivity.class;
						break;
					case "questionnaire":
						activityClass = QuestionnaireOnboardingActivity.class;
						break;
					case "upgrade":
					case "upgrade_subscription":
					case "purchase_order":
						// The upgrade flow is started from here; no activity class is returned.
						UserAsset user = AssetHelper.loadUser(activity, UserHelper.getActiveUser(activity));

						// If no user is loaded, no upgrade flow runs and the method returns null.
						if (user != null) {

							// Without a catalog in the purchase data, the asset is ignored and the
							// generic upgrade route is taken with no catalog page.
							if (PurchaseOrderHelper.getInstance(activity).getPurchaseData().catalogAsset != null) {

								// The asset that triggered the upgrade, as put there by
								// showUpgradeScreen or a deep link; a null here matches no
								// instanceof test and ends on the Other branch.
								BaseAsset baseAsset = (BaseAsset) navigationItem.getExtraBundle().get(KEY_EXTRA_BUNDLE_ASSET);
								Debug.v("baseAsset: %s", baseAsset);

								// For purchase_order, the resource id names the purchase order,
								// which replaces whatever asset the bundle held.
								if ("purchase_order".equals(navigationItem.getNavigationDestination())) {
									baseAsset = AssetHelper.loadPurchaseOrder(activity.getContentResolver(), navigationItem.getResourceId());
								}

								// Each asset type has its own catalog lookup. A catalog page is
								// used as is, and a purchase order resolves to one page. The
								// remaining types fetch candidate pages and a base-plan flag, and
								// checkCatalogOptionsAndStartSpecificUpgradeNavigation decides
								// what to open.
								if (baseAsset instanceof CatalogPageAsset) {
									Debug.v("CatalogPageAsset");
									startSpecificUpgradeNavigation(activity, navigationItem, user, (CatalogPageAsset) baseAsset);
								} else if (baseAsset instanceof PurchaseOrderAsset) {
									Debug.v("PurchaseOrderAsset");
									CatalogPageAsset catalogPageAsset = CatalogHelper.getCatalogPageForAssetTypePurchaseOrder(activity, (PurchaseOrderAsset) baseAsset, user.getId());
									startSpecificUpgradeNavigation(activity, navigationItem, user, catalogPageAsset);
								} else if (baseAsset instanceof CategoryAsset) {
									Debug.v("CategoryAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeCategory(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeCategory(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else if (baseAsset instanceof LearningModuleAsset) {
									Debug.v("LearningModuleAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeLearningModule(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeLearningModule(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else if (baseAsset instanceof NavigationItemAsset) {
									Debug.v("NavigationItemAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeNavigationItem(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeNavigationItem(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else if (baseAsset instanceof AttachmentAsset) {
									Debug.v("AttachmentAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeAttachment(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeAttachment(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else if (baseAsset instanceof TopicAsset) {
									Debug.v("TopicAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeTopic(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeTopic(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									Debug.v("basePlan: %b", basePlan);

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else if (baseAsset instanceof FlashcardAsset) {
									Debug.v("FlashcardAsset");

									ArrayList<CatalogPageAsset> pageAssets = CatalogHelper.getCatalogPagesForAssetTypeFlashcard(activity, baseAsset.getId(), user.getId());
									boolean basePlan = CatalogHelper.isBasePlanAssetTypeFlashcard(activity, baseAsset.getId(),
											PurchaseOrderHelper.getInstance(activity).getPurchaseData().purchaseOrderTypeName, user.getClassification());

									checkCatalogOptionsAndStartSpecificUpgradeNavigation(activity, navigationItem, user, pageAssets, basePlan);
								} else {
									Debug.v("Other");
									startSpecificUpgradeNavigation(activity, navigationItem, user, null);
								}

							} else {
								startSpecificUpgradeNavigation(activity, navigationItem, user, null);
							}
						}
						break;
					case "email":
						// Opens the support email intent; activityClass stays null, so no screen
						// is pushed here.
						new Utils.SupportEmailIntentBuilder(activity).startIntent();
						break;
					case "home":
					case "home_reference":
					case "dashboard":
						activityClass = HomeWidgetActivity.class;
						break;
					case "scenario":
					case "quiz":
						activityClass = ViewPagerActivity.class;
						break;
					case "learning_module":
						activityClass = LearningModuleActivity.class;
						break;
					case "internal_start_widget_expanded":
						activityClass = FullscreenActivity.class;
						break;
					case "interactive_case_study":
						activityClass = InteractiveCaseStudyActivity.class;
						break;
					case "topic":
						// A topic whose type is "Case Study" opens the interactive case study
						// activity; a missing topic or any other type opens ViewActivity.
						TopicAsset topicAsset =
							navigationItem.getExtraBundle().getParcelable(KEY_EXTRA_BUNDLE_ASSET);
						if (topicAsset != null && "Case Study"
							.equals(topicAsset.getTopicType())) {
							activityClass = InteractiveCaseStudyActivity.class;
						} else {
							activityClass = ViewActivity.class;
						}
						break;
					case "internal_upgrade_fragment_subs_tiered":
						activityClass = TieredSubscriptionActivity.class;
						break;
					// Destinations not listed, such as library or messages, are hosted by
					// ViewActivity, where getFragment later supplies the fragment.
					default:
						activityClass = ViewActivity.class;
						break;
				}
			}
		}

		return activityClass;
	}

	/**
	 * Gives the request code for destinations that report a result back, or 0, which tells
	 * startActivity to do a plain start. A null item or a null destination gives 0. All seven
	 * upgrade destinations share one code, so a result handler can treat them alike whichever
	 * screen the upgrade logic picked.
	 */
	private static int getRequestCode(@Nullable NavigationItemAsset navigationItemAsset) {
		int request = 0;

		if (navigationItemAsset != null && navigationItemAsset.getNavigationDestination() != null) {
			Debug.v("navigationItemAsset: %s", navigationItemAsset.getNavigationDestination());

			switch (navigationItemAsset.getNavigationDestination()) {
				case "questionnaire":
					request = 79;
					break;
				case "internal_catalog_questionnaire":
					request = 81;
					break;
				case "internal_user_quiz_builder":
					request = 74;
					break;
				case "upgrade":
				case "upgrade_subscription":
				case "internal_upgrade_fragment_inapp_tiers":
				case "internal_upgrade_fragment_subs_tiered":
				case "internal_upgrade_fragment_inapp_catalog":
				case "internal_upgrade_fragment_subs_options":
				case "internal_upgrade_fragment_subs_preferred":
					request = 83;
					break;
				default:
					break;
			}
		}

		return request;
	}

	/**
	 * Returns true as soon as one category passes the same type filter as
	 * getFlashcardsForCategories, without looking at purchase flags. It returns false only for an
	 * empty list or when no category has the start type. With a start type of 0, any non-empty
	 * list gives true.
	 */
	private static boolean hasAvailableCategories(@NonNull Context context,
												  @NonNull CategoryAsset startCategory,
												  @NonNull ArrayList<CategoryAsset> allCategories) {

		Debug.v();

		// Determine if any other categories that can be studied
		for (CategoryAsset categoryFullAsset : allCategories) {
			if (startCategory.getCategoryTypeId() != 0
				&& startCategory.getCategoryTypeId() != categoryFullAsset.getCategoryTypeId()) {
				// Skip this category, not related
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Entry point for navigating to an item. Destinations that need data loaded first are resolved
	 * here: flashcards, question of the day, decks, cards, attachments, rate-limited questions,
	 * search and quizzes. Every other destination falls to the four-argument setFragment with no
	 * assets, which picks an activity or commits a fragment.
	 */
	public static void setFragment(@NonNull final Activity activity,
								   @NonNull NavigationItemAsset navigationItemAsset) {

		Debug.v(navigationItemAsset);

		// The destination must be set; a switch on a null String throws.
		switch (navigationItemAsset.getNavigationDestination()) {
			case "flashcard":
			case "term":
			case "internal_discussion_flashcard":
			case "flashcard_category":
			case "flashcard_quickstart":
				if ("flashcard".equals(navigationItemAsset.getNavigationDestination())
					|| "term".equals(navigationItemAsset.getNavigationDestination())
					|| "internal_discussion_flashcard".equals(navigationItemAsset.getNavigationDestination())) {
					// Start a flashcard fragment with the specified resourceId (flashcard id)
					FlashcardAsset flashcardAsset = new FlashcardAsset();
					flashcardAsset.setId(navigationItemAsset.getResourceId());
					// A missing extra_flashcard_category_id reads as 0.
					flashcardAsset.setCategoryId(navigationItemAsset.getExtraBundle().getInt("extra_flashcard_category_id"));

					ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
					flashcards.add(flashcardAsset);

					// A non-null list makes getNewActivityClass choose ViewPagerActivity for this
					// single card.
					setFragment(activity, navigationItemAsset, flashcards);
				} else {
					// Start a flashcard category based on the supplied resourceId (category id or category type id).
					if (navigationItemAsset.getResourceId() == 0) {
						// A resource id of 0 names neither a category nor a type, so nothing
						// opens.
						break;
					}

					ArrayList<FlashcardAsset> flashcards;

					// A bare CategoryAsset used only to carry the filter: its id picks the subtree
					// to load and its type id drives the type test.
					CategoryAsset categoryAsset = new CategoryAsset();

					// Determine if resourceId is for category id or category type id, both can be used for flashcard category screens.
					switch (navigationItemAsset.getNavigationDestination()) {
						// For quickstart, id 0 and the type come from the resource id, so the tree
						// under id 0 is filtered by type. For flashcard_category, the id comes
						// from the resource id and the type is 0, so every category in that
						// subtree passes the type test.
						case "flashcard_quickstart":
							categoryAsset.setId(0);
							categoryAsset.setCategoryTypeId(navigationItemAsset.getResourceId());
							break;
						case "flashcard_category":
							categoryAsset.setId(navigationItemAsset.getResourceId());
							categoryAsset.setCategoryTypeId(0);
							break;
					}

					Debug.v("categoryId: %d, categoryTypeId: %d", categoryAsset.getId(), categoryAsset.getCategoryTypeId());

					// Recursively get sub-category assets of the category asset, to load questions
					ArrayList<CategoryAsset> subCategoriesAll = AssetHelper.loadCategorySubcategoriesRecursive(activity, categoryAsset.getId());

					if (categoryAsset.getId() != 0) {
						// Add in the parent as well, read with its purchase flags
						CategoryAsset parentCategoryAsset = AssetHelper.loadCategory(activity, categoryAsset.getId(), false, false);
						// Falls back to the bare filter asset when loadCategory returns null, so
						// the parent's own id is still searched.
						subCategoriesAll.add(parentCategoryAsset != null ? parentCategoryAsset : categoryAsset);
					}

					// Get all unanswered flashcards in all subcategories based on the type
					flashcards = getFlashcardsForCategories(activity, categoryAsset, subCategoriesAll, true);

					// With no unanswered card, any category of the right type sends the user to
					// the upgrade screen and nothing else opens. Only when no category passes the
					// type test does the code go on to load every card regardless of status.
					if (flashcards.size() == 0) {
						// Determine if maybe there is anything they need to view
						// if all cards have been studied, but no cards unanswered.
						if (hasAvailableCategories(activity, categoryAsset, subCategoriesAll)) {
							// showUpgradeScreen casts the context back to Activity and routes
							// through the upgrade destination.
							showUpgradeScreen(activity);
							break;
						}

						// Since no unlocked categories are available, we'll revert to displaying all cards for a study session.
						flashcards = getFlashcardsForCategories(activity, categoryAsset, subCategoriesAll, false);
					}

					// The onboarding flag travels in the item's extra bundle to the screen that
					// opens next.
					if (TourHelper.isTourEnabled(activity, "category_onboarding", navigationItemAsset.getResourceId())) {
						navigationItemAsset.getExtraBundle().putBoolean("key_onboarding_flow", true);
					}

					//Randomizing the set of flashcards returned
					flashcards = Utils.randomizeFlashcards(activity, flashcards);

					// Taken after randomizing, from the list actually passed on, so the meter's
					// total matches the cards shown.
					int totalQuestions = flashcards.size();

					ProgressMeterData progressMeterData =
							new ProgressMeterData(activity, totalQuestions,
									0, 0, 0,
									false, FlashcardStatus.getInstance(activity).unanswered);

					// Start a flashcard pageview fragment with all of the flashcards in the specified category.
					setFragment(activity, navigationItemAsset, flashcards, progressMeterData);
				}
				break;
			case "qotd":
				FlashcardAsset flashcardAsset = AssetHelper.loadQuestionOfTheDay(activity);

				if (flashcardAsset != null) {
					// An anonymous ArrayList subclass filled in its instance initializer; it
					// captures flashcardAsset, which is effectively final.
					setFragment(activity, navigationItemAsset, new ArrayList<FlashcardAsset>() {
						{
							add(flashcardAsset);
						}
					});
				} else {
					// No question was found: a long toast and no navigation.
					Toast.makeText(activity, R.string.question_of_the_day_not_found, Toast.LENGTH_LONG).show();
				}
				break;

			case "deck":
				DeckAsset deckAsset = AssetHelper.loadDeckAsset(activity, navigationItemAsset.getResourceId(), false);

				if (deckAsset != null) {
					// The deck is shown as a one-item description list at index 0; if the deck is
					// missing, nothing opens.
					startAssetDescriptionActivity(activity, new ArrayList<>(ImmutableList.of(deckAsset)), 0);
				}
				break;
			case "card":
				Utils.openCardAsset(activity, AssetHelper.loadCardAsset(activity, navigationItemAsset.getResourceId()));
				break;
			case "attachment":
				AttachmentAsset attachment = AssetHelper.loadAttachment(activity,
					navigationItemAsset.getResourceId());

				// If the attachment is missing, nothing opens.
				if (attachment != null) {
					MediaHelper.startMediaAttachments(activity, attachment, null);
				}

				break;
			case "internal_rete_limit_questions":
				// The resource id feeds both the rate-limited flashcard load and the synthetic
				// flashcard_categories item below.
				int categoryId = navigationItemAsset.getResourceId();
				Debug.v("categoryTypeId: %d", categoryId);

				ArrayList<FlashcardAsset> flashcardAssets = AssetHelper.loadFlashcardsRateLimit(activity, categoryId);

				// Build category asset, since onboarding fragment requires categories to load study goal and time spent stats.
				NavigationItemAsset categoryItemAsset = new NavigationItemAsset();
				categoryItemAsset.setNavigationDestination("flashcard_categories");
				categoryItemAsset.setResourceId(categoryId);

				// Copy over nav item extras (used with onboarding flows and electives).
				Utils.copyDashboardNameBundleExtra(navigationItemAsset, categoryItemAsset);

				// With no cards, the synthetic item re-enters this method. flashcard_categories is
				// not a case here, so it falls to the default and, with no assets, resolves to
				// ViewActivity, where getFragment would give CategoriesHeaderFragment.
				if (flashcardAssets.size() == 0) {
					//No Flashcards to be Loaded
					setFragment(activity, categoryItemAsset);
				} else {
					//Randomize these terms
					Collections.shuffle(flashcardAssets);

					// The total is the number of rate-limited cards, and the pager opens under the
					// synthetic category item, not the original one.
					ProgressMeterData progressMeterData =
							new ProgressMeterData(activity, flashcardAssets.size(),
									0, 0, 0,
									false, FlashcardStatus.getInstance(activity).unanswered);

					// Start a flashcard pageview fragment with all of the flashcards in the specified category.
					setFragment(activity, categoryItemAsset, flashcardAssets, progressMeterData);
				}
				break;

			case "topics":
			case "topic_categories":
			case "bookmarks":
				// These destinations always start SearchActivity directly, without comparing
				// against the current activity class.
				startSearchActivity(activity, navigationItemAsset);
				break;

			case "internal_user_quiz_item_quiz_style":
			case "internal_user_quiz_item_questions_style":
			case "quiz":
			case "scenario":
				// Handed to QuizUtils.checkForQuizStart with the item and its resource id; no
				// activity class is chosen here.
				QuizUtils.checkForQuizStart(activity, navigationItemAsset, navigationItemAsset.getResourceId());
				break;

			default:
				// Everything else, including the upgrade destinations, goes through the
				// four-argument setFragment with a null asset list, which sends
				// getNewActivityClass into its per-destination branch.
				setFragment(activity, navigationItemAsset, null);
				break;
		}
	}

	/**
	 * Rewrites the item in place into one of the internal upgrade destinations and stores the
	 * asset that screen needs under KEY_EXTRA_BUNDLE_ASSET; it starts nothing itself. The checks
	 * run in order and the first match wins. An app whose purchase order type is "Tiered Pricing"
	 * always gets the in-app tiers screen, even when a catalog page is given. Next, a catalog page
	 * gets the catalog screen. After that comes a preferred purchase order from the onboarding
	 * config, then the subscription helper's preferred order, and finally the base destination.
	 */
	@VisibleForTesting
	public static void setupNavigationUpgradeFragment(@NonNull Context context,
													  @NonNull NavigationItemAsset navigationItemAsset,
													  @NonNull UserAsset user,
													  @Nullable CatalogPageAsset catalogPageAsset) {
		Debug.v();

		com.qualadex.android.model.AppAsset app = com.qualadex.android.model.App.getInstance(context);
		if ("Tiered Pricing".equals(app.getPurchaseOrderTypeName())) {
			// This branch leaves the extra bundle and the resource id untouched.
			navigationItemAsset.setNavigationDestination("internal_upgrade_fragment_inapp_tiers");
		} else if (catalogPageAsset != null) {
			navigationItemAsset.setNavigationDestination("internal_upgrade_fragment_inapp_catalog");
			navigationItemAsset.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, catalogPageAsset);
		} else {
			BaseAsset purchaseOrderAsset = null;

			// Read only when the onboarding flag is set in the item's extras; a missing flag reads
			// as false.
			if (navigationItemAsset.getExtraBundle().getBoolean("key_extra_preferred_po_onboarding")) {
				// The product var defaults to "", and Gson returns null for empty input or throws
				// for malformed input, so preferredPO is null-checked. A purchase_order_id of 0 is
				// treated as unset.
				PreferredPOConfig preferredPO = null;
				try {
					preferredPO = new Gson().fromJson(
							AssetHelper.loadProductVar(context, context.getString(R.string.onboarding_upgrade_screen), ""),
							new TypeToken<PreferredPOConfig>() {
							}.getType());
				} catch (JsonParseException e) {
					Debug.v("unparseable config: %s", e);
				}

				if (preferredPO != null && preferredPO.purchase_order_id != 0) {
					purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(),
							preferredPO.purchase_order_id);
				}
			}
			Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);

			if (purchaseOrderAsset != null) {
				navigationItemAsset.setNavigationDestination("internal_upgrade_fragment_subs_preferred");
				navigationItemAsset.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, purchaseOrderAsset);
				// Only this branch also rewrites the resource id, setting it to the purchase
				// order's id.
				navigationItemAsset.setResourceId(purchaseOrderAsset.getId());
			} else {
				UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
				Debug.v("upgradeStatus: %s", upgradeStatus.status);
				PurchaseOrderAsset asset = SubscriptionHelper.getPreferredPurchaseOrderAsset(context, user);
				Debug.v("preferred po: %s", asset);
				// The preferred order is used only when an upgrade is available and the helper
				// found one; otherwise the base destination is chosen.
				if (!UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) && asset != null) {
					navigationItemAsset.setNavigationDestination("internal_upgrade_fragment_subs_preferred");
				} else {
					navigationItemAsset.setNavigationDestination(getNavigationBaseUpgradeFragmentDestination(context, user));
				}
				// Stored on both arms. On the base-destination arm it is either null or a
				// preferred order that went unused because no upgrade is available.
				navigationItemAsset.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, asset);
			}
		}
		Debug.v("navigationItemAsset: %s", navigationItemAsset);
	}

	/**
	 * Shorthand with no asset, source type or source id; the context must be an Activity.
	 */
	public static void showUpgradeScreen(@NonNull Context context) {
		showUpgradeScreen(context, null, null);
	}

	/**
	 * Starts cls with a bundle holding only the navigation item; the item also decides the request
	 * code.
	 */
	private static void startActivity(@NonNull Activity activity,
									  @NonNull NavigationItemAsset navigationItem,
									  @NonNull Class<?> cls,
									  @Nullable ActivityOptions options) {

		Debug.v();

		startActivity(activity, buildIntentBundle(navigationItem, null), navigationItem, cls, options);
	}

	/**
	 * Opens a window of at most 25 descriptions starting at selectedIndex, so the chosen item
	 * comes first and key_index is 0. For 40 descriptions and selectedIndex 30, count is min(55,
	 * 40) = 40 and the window holds items 30 to 39. selectedIndex must lie between 0 and the list
	 * size, as subList requires, and the context must be an Activity.
	 */
	public static void startAssetDescriptionActivity(@NonNull Context context,
													 @NonNull ArrayList<AssetDescription> assetDescriptions,
													 int selectedIndex) {
		Debug.v();

		int count = Math.min(selectedIndex + 25, assetDescriptions.size());
		// Copied into a new list so the bundle holds a standalone ArrayList rather than a view of
		// the caller's list.
		ArrayList filteredOptions = new ArrayList<>(assetDescriptions.subList(selectedIndex, count));

		NavigationItemAsset navigationItem = new NavigationItemAsset();
		navigationItem.setNavigationDestination("internal_asset_description");
		navigationItem.getExtraBundle().putInt("key_index", 0);
		navigationItem.getExtraBundle().putParcelableArrayList("key_asset_descriptions", filteredOptions);
		startActivity((Activity) context, navigationItem, AssetDescriptionActivity.class, null);
	}

	/**
	 * Builds an item for the catalog page's questionnaire, carrying the page, the "Catalog" type
	 * and the analytics properties in its extras. Its destination gets a nonzero code from
	 * getRequestCode, so the activity is started for a result.
	 */
	public static void startCatalogQuestionnaireForResults(@NonNull Activity activity,
														   @NonNull CatalogPageAsset catalogPageAsset,
														   @NonNull HashMap<String, String> properties) {

		Debug.v();

		NavigationItemAsset navigationItem = new NavigationItemAsset();
		navigationItem.setName(catalogPageAsset.getTitle());
		navigationItem.setNavigationDestination("internal_catalog_questionnaire");
		navigationItem.setResourceId(catalogPageAsset.getQuestionnaireId());
		navigationItem.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, catalogPageAsset);
		navigationItem.getExtraBundle().putString("key_type", "Catalog");
		navigationItem.getExtraBundle().putSerializable("bundle_extra_analytics_properties", properties);
		startActivity(activity, navigationItem, QuestionnaireCatalogActivity.class, null);
	}

	/**
	 * Prepares a deep-linked item and either starts its target directly or hands it to
	 * setFragment. The resource id is first copied into the extras under the source id property
	 * key, whatever the destination. Flashcard categories or quiz categories that carry an asset,
	 * and all quizzes and scenarios, start their study flow here and return. A topic that cannot
	 * be loaded stops here. Upgrade deep links get a source type naming their kind.
	 */
	public static void startDeeplinkNavigationItem(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset) {

		Debug.v(navigationItemAsset);

		navigationItemAsset.getExtraBundle()
			.putInt(activity.getString(R.string.property_source_id), navigationItemAsset.getResourceId());

		switch (navigationItemAsset.getNavigationDestination()) {
			case "flashcard_categories":
				Debug.v("Flashcard Category");

				// The cast expects a CategoryAsset; without an asset, the deep link goes on to
				// setFragment like any other item.
				BaseAsset baseAsset = (CategoryAsset) navigationItemAsset.getExtraBundle().getParcelable(KEY_EXTRA_BUNDLE_ASSET);
				Debug.v("categoryAsset: %s", baseAsset);

				if (baseAsset != null) {
					CategoryAsset category = AssetHelper.loadCategory(activity, baseAsset.getId(), false, false);

					// The method returns even when the category fails to load, so a category that
					// no longer loads opens nothing.
					if (category != null) {
						AppWidgetResumeHelper.startFlashcardCategories(activity, navigationItemAsset,
							category, AssetHelper.loadFlashcards(activity, category.getId(), true));
					}
					return;
				}
				break;
			case "scenario_categories":
			case "quiz_categories":
				// The resume widget's link names the quiz category studied (its id and asset), as its card opens it.
				if (navigationItemAsset.getExtraBundle().getParcelable(KEY_EXTRA_BUNDLE_ASSET) != null) {
					QuizUtils.checkForQuizStart(activity, navigationItemAsset, navigationItemAsset.getResourceId());
					return;
				}
				break;
			case "scenario":
			case "quiz":
				Debug.v("Quiz Category");
				QuizUtils.checkForQuizStart(activity, navigationItemAsset, navigationItemAsset.getResourceId());
				return;
			case "upgrade":
				navigationItemAsset.getExtraBundle()
					.putString(activity.getString(R.string.property_source_type),
						activity.getString(R.string.property_upgrade_screen_source_upgrade_deeplink));
				break;
			case "topic":
				// Loaded only to check that the topic exists; the loaded asset is not passed on.
				BaseAsset base = AssetHelper.loadTopicAsset(activity, navigationItemAsset.getResourceId());
				if (base == null) {
					return;
				}
				break;
			case "upgrade_subscription":
				navigationItemAsset.getExtraBundle()
					.putString(activity.getString(R.string.property_source_type),
						activity.getString(R.string.property_upgrade_screen_source_subscription_upgrade_deeplink));
				break;
			case "purchase_order":
				navigationItemAsset.getExtraBundle()
					.putString(activity.getString(R.string.property_source_type),
						activity.getString(R.string.property_upgrade_screen_source_purchase_order_deeplink));
				break;
		}
		// Reached by every case that did not return, with the extras as amended above.
		setFragment(activity, navigationItemAsset);
	}

	/**
	 * Always starts HomeWidgetActivity as the root of a new task, clearing whatever was there. The
	 * item comes from the intent, or an internal_landing item is built when none is found.
	 * Shortcut opens, matched case-insensitively on the intent action, are tracked with the intent
	 * data as a string property. Passing no item to startActivity gives request code 0 and skips
	 * the to-do update.
	 */
	public static void startHomeActivity(@NonNull Activity activity, @NonNull Intent intent,
										 @Nullable SplashResults splashResults, @Nullable ActivityOptions options) {
		Debug.v();

		NavigationItemAsset navigationItemAsset = Utils.getNavigationItemAssetFromIntent(activity, intent);

		if (navigationItemAsset == null) {
			navigationItemAsset = new NavigationItemAsset();
			navigationItemAsset.setNavigationDestination("internal_landing");
		} else if ("com.qualadex.agnpcertification.shortcuts".equalsIgnoreCase(intent.getAction())) {
			// Track shortcut opens
			Debug.v("Opening app shortcut");
			HashMap<String, String> properties = new HashMap<>();
			properties.put(activity.getString(R.string.property_app_shortcut), String.valueOf(intent.getData()));
			Analytics.trackEvent(activity.getString(R.string.event_opened_app_shortcut), properties);
		}

		// Always start the shared intent bundle state for HomeActivity.
		// This allows fragments to start expecting a shared intent bundle
		Bundle bundle = buildIntentBundle(navigationItemAsset, null);
		// Splash results travel in the same bundle; a null is stored as null.
		bundle.putParcelable("args_splash_results", splashResults);
		startActivity(activity, bundle, null, HomeWidgetActivity.class, options);
	}

	/**
	 * Started for a result only when the item's destination has a request code, as questionnaire
	 * does; otherwise it is a plain start.
	 */
	public static void startOnboardingQuestionnaireForResults(@NonNull Activity activity,
															  @NonNull NavigationItemAsset navigationItem,
															  @Nullable ActivityOptions options) {
		Debug.v();

		startActivity(activity, navigationItem, QuestionnaireOnboardingActivity.class, options);
	}

	/**
	 * For the search destinations used in this class, getRequestCode gives 0, so this is a plain
	 * start.
	 */
	public static void startSearchActivity(@NonNull Activity activity,
										   @NonNull NavigationItemAsset navigationItem) {
		Debug.v();

		startActivity(activity, navigationItem, SearchActivity.class, null);
	}

	/**
	 * Rewrites the item for the chosen upgrade screen, then navigates to it. The rewrite must come
	 * first, because setFragment reads the new destination. Each destination the rewrite can
	 * produce maps to an upgrade activity class, so this does not loop back into the upgrade flow.
	 */
	private static void startSpecificUpgradeNavigation(@NonNull Activity activity,
													   @NonNull NavigationItemAsset navigationItemAsset,
													   @NonNull UserAsset user,
													   @Nullable CatalogPageAsset catalogPageAsset) {
		Debug.v();

		setupNavigationUpgradeFragment(activity, navigationItemAsset, user, catalogPageAsset);
		setFragment(activity, navigationItemAsset);
	}

	/**
	 * Opens UserAccountActivity for a result with a fixed request code, independent of
	 * getRequestCode. The new intent takes the incoming intent's data and all its extras, then
	 * adds the account bundle under KEY_INTENT_EXTRA, replacing any extra of that name copied from
	 * the incoming intent. userAction picks the account screen in getFragment, where 0 falls back
	 * to the profile screen.
	 */
	public static void startUserAccountActivityForResults(@NonNull Activity activity,
														  @NonNull Intent intent,
														  @Nullable ActivityOptions options,
														  @Nullable String topScreenMessage,
														  int userAction) {
		Debug.v();

		NavigationItemAsset navigationItem = new NavigationItemAsset();
		navigationItem.setNavigationDestination("user_account");
		navigationItem.getExtraBundle().putInt("key_user_action", userAction);
		navigationItem.getExtraBundle().putString("key_message", topScreenMessage);

		Bundle bundle = buildIntentBundle(navigationItem, null);

		Intent userAccountIntent = new Intent(activity, UserAccountActivity.class);
		userAccountIntent.setData(intent.getData());
		userAccountIntent.putExtras(intent);
		userAccountIntent.putExtra(KEY_INTENT_EXTRA, bundle);
		activity.startActivityForResult(userAccountIntent, 71,
			options != null ? options.toBundle() : null);
	}

	/**
	 * Upgrade entry with source tracking but no triggering asset and no extra bundle.
	 */
	public static void showUpgradeScreen(@NonNull Context context,
										 @Nullable String sourceType,
										 @Nullable String sourceId) {
		showUpgradeScreen(context, null, sourceType, sourceId, null);
	}

	/**
	 * Builds an upgrade item, routes it through setFragment, then logs the tap. A purchase order
	 * asset sets both the resource id and the purchase order id analytics property; any other
	 * asset leaves the resource id at 0 and the properties empty. The caller's bundle is copied in
	 * first, so the asset, source type and source id written after it replace any keys of the same
	 * name. The context must be an Activity.
	 */
	public static void showUpgradeScreen(@NonNull Context context,
										 @Nullable BaseAsset baseAsset,
										 @Nullable String sourceType,
										 @Nullable String sourceId,
										 @Nullable Bundle bundle) {
		Debug.v("baseAsset: %s", baseAsset);

		HashMap<String, String> properties = new HashMap<>();

		int purchaseOrderId = 0;
		if (baseAsset instanceof PurchaseOrderAsset) {
			purchaseOrderId = baseAsset.getId();
			properties.put(context.getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderId));
		}

		NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
		navigationItemAsset.setNavigationDestination("upgrade");
		navigationItemAsset.setResourceId(purchaseOrderId);

		if (bundle != null) {
			navigationItemAsset.getExtraBundle().putAll(bundle);
		}

		navigationItemAsset.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, baseAsset);
		navigationItemAsset.getExtraBundle()
			.putString(context.getString(R.string.property_source_type), sourceType);
		navigationItemAsset.getExtraBundle()
			.putString(context.getString(R.string.property_source_id), sourceId);

		// "upgrade" is not a case in the two-argument setFragment, so it reaches
		// getNewActivityClass, which runs the catalog lookup and upgrade flow for this asset.
		setFragment((Activity) context, navigationItemAsset);
		Analytics.trackEvent(context.getString(R.string.event_tapped_on_upgrade), properties);
	}

	/**
	 * Sends bundle to cls under KEY_INTENT_EXTRA and records the view in the to-do list when an
	 * item is given. HomeWidgetActivity always opens as the root of a fresh task, with the
	 * existing task cleared. A nonzero request code from the item starts the activity for a
	 * result; otherwise it is a plain start, and a null item gives 0.
	 */
	private static void startActivity(@NonNull Activity activity,
									  @NonNull Bundle bundle,
									  @Nullable NavigationItemAsset navigationItem,
									  @NonNull Class<?> cls,
									  @Nullable ActivityOptions options) {

		Debug.v();

		// Start activity.
		Intent intent = new Intent(activity, cls);
		intent.putExtra(KEY_INTENT_EXTRA, bundle);

		if (cls == HomeWidgetActivity.class) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		Bundle activityOptions = options != null ? options.toBundle() : null;

		int requestCode = getRequestCode(navigationItem);
		Debug.v("requestCode: %d", requestCode);

		if (requestCode != 0) {
			activity.startActivityForResult(intent, requestCode, activityOptions);
		} else {
			activity.startActivity(intent, activityOptions);
		}

		// Skipped for startHomeActivity, which passes no item.
		if (navigationItem != null) {
			TodoListHelper.updateTodoListItemStatesForTodoItemType(activity,
				"view_navigation_item", navigationItem.getNavigationDestination(),
				navigationItem.getResourceId());
		}
	}

	/**
	 * Start fragment based on the specified parameters.
	 *
	 * @param activity         The activity.
	 * @param navigationItem   The navigation item to start.
	 * @param assets           A list of assets (optional).
	 * @param additionalExtras Additional extras (optional).
	 */
	public static void setFragment(@Nullable Activity activity,
								   @Nullable NavigationItemAsset navigationItem,
								   @Nullable ArrayList<? extends BaseAsset> assets,
								   @Nullable Parcelable... additionalExtras) {

		Debug.v("Activity: %s, navigationItem: %s", activity, navigationItem);

		// A null activity or item, or the internal_undefined destination, does nothing.
		if (activity != null
			&& navigationItem != null
			&& !"internal_undefined".equals(navigationItem.getNavigationDestination())) {

			Class<?> newActivityClass = getNewActivityClass(activity, navigationItem, assets);
			Debug.v("class: %s, target: %s", activity.getClass(), newActivityClass);

			// Null means getNewActivityClass has already started its own flow, or there is nothing
			// to host, so nothing more happens.
			if (newActivityClass != null) {
				// A new activity is started when the current one is a ViewPagerActivity, when the
				// target class differs, or when the destination wants a result and the current
				// activity was not itself started for one; otherwise the fragment is replaced in
				// place. For example, from a ViewActivity that is not a ViewPagerActivity, a
				// library item resolves to ViewActivity with request code 0, so LibraryFragment is
				// committed there.
				if (activity instanceof ViewPagerActivity
					|| activity.getClass() != newActivityClass
					|| (getRequestCode(navigationItem) != 0 && activity.getCallingActivity() == null)) {

					// The activity class specified isn't the current class type.
					// Start new activity with the specified class type.
					startActivity(activity, buildIntentBundle(navigationItem, assets, additionalExtras),
						navigationItem, newActivityClass, null);
				} else {
					// Only the item reaches getFragment on this path; assets and additionalExtras
					// are not used.
					commitFragment(activity, navigationItem);
				}
			}
		}
	}
}
