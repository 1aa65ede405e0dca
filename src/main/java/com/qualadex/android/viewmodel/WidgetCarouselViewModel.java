/*
 * Turns each widget navigation item returned by the parent view model into a list of carousel
 * cards, stored under EXTRA_WIDGET_CAROUSEL_CARDS in that item's extra bundle. doWork picks a card
 * builder by the item's navigation destination. Each builder loads assets through AssetHelper and
 * sends each card either to its content or to the "upgrade" screen, based on the free and
 * premium-purchased flags. It also counts available and paid entries. setupItemData turns those
 * counts into a localized subtext and can rewrite purchase flags, while getCategoryFlashcardCounts
 * and getFlashcardCount count content rows through the ContentResolver. Builders change the widget
 * items in place and copy the dashboard name from the inherited mNavigationItemAsset onto most
 * cards.
 */
package com.qualadex.android.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds carousel card building on top of WidgetViewModel; the constants below are the bundle keys
 * that the builders write for the widget UI to read.
 */
public class WidgetCarouselViewModel extends WidgetViewModel {
    /**
     * Boolean extra written by the custom quiz builder on the widget item and on each card; it is
     * true only when the active user's classification matches the tiered subscription
     * classification id.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS = "extra_widget_carousel_is_tiered_subs";
    /**
     * Subtext string for a card or for the widget itself; it may be stored as null, for example
     * for non audio/video attachments or when setupItemData finds no counts.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_DESCRIPTION = "extra_widget_carousel_description";
    /**
     * Card list written by every builder, even when nothing loads, so a missing category type
     * gives an empty list rather than no extra.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_CARDS = "extra_widget_carousel_cards";
    /**
     * Category id array handed to flashcard and terminology cards; slots for paid categories stay
     * 0, because only available categories fill their index.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS = "extra_widget_carousel_category_ids";

    /**
     * Performs the work for the widget.
     *
     * @param context This is the context reference, must not be null.
     */
    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        // The parent supplies the widget's navigation items; a null result is returned as is, with
        // no cards built.
        ArrayList<NavigationItemAsset> results = super.doWork(context);
        if (results != null) {
            for (NavigationItemAsset navigationItemAsset : results) {
                // Destinations not listed here get no cards extra at all. A null destination would
                // throw NullPointerException, since Java switch on a String dereferences it.
                switch (navigationItemAsset.getNavigationDestination()) {
                    case "attachments":
                        createAttachmentCards(context, navigationItemAsset);
                        break;
                    case "attachment_categories":
                    case "flashcard_categories":
                    case "term_categories":
                    case "topic_categories":
                    case "scenario_categories":
                    case "quiz_categories":
                    case "quizzes":
                    case "flashcards":
                        createCategoriesCards(context, navigationItemAsset);
                        break;
                    case "topics":
                        createTopicsCards(context, navigationItemAsset);
                        break;
                    case "navigation_group":
                        createNavigationGroupCards(context, navigationItemAsset);
                        break;
                    case "custom_quiz":
                        createCustomQuizCards(context, navigationItemAsset);
                        break;
                }
            }
        }

        // The same list the parent returned, now with card extras added to its items.
        return results;
    }

    /**
     * Builds one card per attachment of the widget's category type whose content type MediaHelper
     * supports; unsupported attachments are neither carded nor counted.
     */
    private void createAttachmentCards(@NonNull Context context, @NonNull NavigationItemAsset widgetItem) {
        final ArrayList<BaseAsset> items = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(contentResolver, widgetItem.getResourceId());
        Debug.v("categoryType: %s", categoryTypeAsset);
        // With no category type, counting and setupItemData are skipped, and only the empty card
        // list is stored.
        if (categoryTypeAsset != null) {
            int totalAvailableCount = 0;
            int totalPaidCount = 0;

            ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachmentsForCategoryTypeId(context, categoryTypeAsset.getId());
            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                NavigationItemAsset item = null;
                if (MediaHelper.isSupportedMediaType(attachmentAsset.getContentContentType())) {
                    item = new NavigationItemAsset();
                    // The card copies the attachment's own purchase flags, so the later free-first
                    // sorting done elsewhere can see them.
                    item.setPurchaseOrderFree(attachmentAsset.isPurchaseOrderFree(context));
                    item.setPurchaseOrderPremiumPurchased(attachmentAsset.isPurchaseOrderPremiumPurchased());
                    if (attachmentAsset.isPurchaseOrderFree(context) || attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                        item.setNavigationDestination("attachment");
                        item.getExtraBundle().putParcelable("key_extra_bundle_asset", attachmentAsset);
                        item.setResourceId(attachmentAsset.getId());
                        totalAvailableCount++;
                    } else {
                        // Locked attachments open the upgrade screen, with a source string built
                        // from the attachment id so that screen knows where it came from.
                        item = new NavigationItemAsset();
                        item.setNavigationDestination("upgrade");
                        item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_attachment_x, attachmentAsset.getId()));
                        totalPaidCount++;
                    }
                }

                if (item != null) {
                    String title = MediaHelper.getMediaTitle(attachmentAsset);
                    // Only audio and video attachments get a duration subtext; other media store
                    // null.
                    String subtext = MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset) ? Utils.getAttachmentDurationString(attachmentAsset.getDuration()) : null;
                    item.setName(title);
                    item.getExtraBundle().putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, subtext);
                    items.add(item);
                }
            }
            Debug.v("totalAvailableCount: %d, totalPaidCount: %d", totalAvailableCount, totalPaidCount);
            // Example: 3 open and 2 locked attachments give totalCount 5. setupItemData then
            // writes the partial-free subtext for 3 of 5 on the widget. With setPurchaseOrder
            // false, it leaves the widget's own purchase flags alone.
            int totalCount = totalAvailableCount + totalPaidCount;
            if (totalCount > 0) {
                setupItemData(context, widgetItem, widgetItem, categoryTypeAsset, totalCount, totalAvailableCount, totalPaidCount, true, false, false);
            }
        }
        widgetItem.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, items);
    }

    /**
     * Loads the navigation items of the group given by the widget's resource id, leaving out the
     * ids hidden for tiered users. Each item keeps its own destination unless it is neither free
     * nor premium-purchased, in which case it goes to the upgrade screen.
     */
    private void createNavigationGroupCards(@NonNull Context context, @NonNull NavigationItemAsset widgetItem) {
        List<Integer> hiddenNavItemIds = Utils.getHiddenNavItemIdsTieredUsers(context);
        ArrayList<NavigationItemAsset> items = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, widgetItem.getResourceId(), hiddenNavItemIds);
        for (NavigationItemAsset item : items) {
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, item);

            if (!item.isPurchaseOrderFree(context) && !item.isPurchaseOrderPremiumPurchased()) {
                item.setNavigationDestination("upgrade");
                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, item.getId()));
            }
        }
        widgetItem.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, items);
    }

    /**
     * All custom quiz cards share one access decision. It starts from the widget's flags and is
     * replaced for tiered subscription users by ownership of the "Custom Quizzes" feature.
     */
    private void createCustomQuizCards(@NonNull Context context, @NonNull NavigationItemAsset widgetItem) {
        final ArrayList<NavigationItemAsset> items = new ArrayList<>();
        boolean isPurchaseOrderFree = widgetItem.isPurchaseOrderFree(context);
        boolean isPurchaseOrderPremiumPurchased = widgetItem.isPurchaseOrderPremiumPurchased();
        boolean isTieredSubs = false;

        // Tiered subscription users get access based on the purchased custom quiz feature
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (userAsset != null) {
            // The classification id comes from a product variable that defaults to 0, so the
            // tiered check runs only when that variable is set to a positive id.
            int tieredSubsClassId = AssetHelper.loadProductVar(context, context.getString(R.string.tiered_subscription_classification_id), 0);
            if (tieredSubsClassId > 0 && userAsset.getClassificationId() == tieredSubsClassId) {
                Debug.v("Check for custom quiz feature ownership");

                PurchaseOrderHelper purchaseOrderHelper = PurchaseOrderHelper.getInstance(context);
                // Both flags get the same feature-ownership value and are also written back onto
                // the widget item, so the widget and its cards agree.
                isPurchaseOrderFree = purchaseOrderHelper.getPurchaseData().purchasedFeatures.contains("Custom Quizzes");
                widgetItem.setPurchaseOrderFree(isPurchaseOrderFree);
                isPurchaseOrderPremiumPurchased = isPurchaseOrderFree;
                widgetItem.setPurchaseOrderPremiumPurchased(isPurchaseOrderFree);

                widgetItem.getExtraBundle().putBoolean(EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS, true);
                isTieredSubs = true;
            }
        }
        Debug.v("isTieredSubs: %b", isTieredSubs);

        // Each loaded user quiz becomes one card, with the quiz id as card id and the quiz name as
        // title.
        ArrayList<UserQuizAsset> userQuizs = AssetHelper.loadUserQuizzesWithStates(context, false);
        for (UserQuizAsset userQuizAsset : userQuizs) {
            NavigationItemAsset item = new NavigationItemAsset();

            item.setId(userQuizAsset.getId());
            item.setName(userQuizAsset.getQuizName());

            item.setPurchaseOrderFree(isPurchaseOrderFree);
            item.setPurchaseOrderPremiumPurchased(isPurchaseOrderPremiumPurchased);

            item.getExtraBundle().putBoolean(EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS, isTieredSubs);

            // Without access every card goes to upgrade, with the quiz id in the source string;
            // with access every card opens the quiz under its category id.
            if (!isPurchaseOrderFree && !isPurchaseOrderPremiumPurchased) {
                item.setNavigationDestination("upgrade");
                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_user_quiz_x, item.getId()));
            } else {
                // Quizzes reviewed after finishing open in quiz style; others open in questions
                // style.
                item.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
                item.setResourceId(userQuizAsset.getCategoryId());
            }

            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, item);

            items.add(item);
        }

        // The counts are all or nothing. For example, 4 quizzes without access give 0 available
        // and 4 paid, and 4 quizzes with access give 4 and 0.
        int totalAvailableItems = isPurchaseOrderFree || isPurchaseOrderPremiumPurchased ? userQuizs.size() : 0;
        int totalPaidItems = isPurchaseOrderFree || isPurchaseOrderPremiumPurchased ? 0 : userQuizs.size();

        // A fresh CategoryTypeAsset is passed, so if its display names are empty, setupItemData
        // falls back to the quiz strings for "custom_quiz". With zero quizzes, every subtext
        // branch is skipped and the description is stored as null.
        setupItemData(context, widgetItem, widgetItem, new CategoryTypeAsset(), userQuizs.size(), totalAvailableItems, totalPaidItems, true, false, false);

        widgetItem.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, items);
    }

    /**
     * Builds one card per topic of the widget's category type. Open topics carry the TopicAsset
     * and go to "topic"; locked ones go to upgrade with the topic id in the source string.
     */
    private void createTopicsCards(@NonNull Context context, @NonNull NavigationItemAsset widgetItem) {
        final ArrayList<BaseAsset> items = new ArrayList<>();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), widgetItem.getResourceId());
        Debug.v("categoryType: %s", categoryTypeAsset);
        if (categoryTypeAsset != null) {
            int totalAvailableCount = 0;
            int totalPaidCount = 0;

            ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeAsset.getId());
            for (TopicAsset topicAsset : topicAssets) {
                NavigationItemAsset item = new NavigationItemAsset();
                item.setPurchaseOrderFree(topicAsset.isPurchaseOrderFree(context));
                item.setPurchaseOrderPremiumPurchased(topicAsset.isPurchaseOrderPremiumPurchased());
                if (topicAsset.isPurchaseOrderFree(context) || topicAsset.isPurchaseOrderPremiumPurchased()) {
                    item.setNavigationDestination("topic");
                    item.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
                    totalAvailableCount++;
                } else {
                    item.setNavigationDestination("upgrade");
                    item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_topic_x, topicAsset.getId()));
                    totalPaidCount++;
                }

                // The title is set after the branch so both open and locked cards show the topic
                // title.
                item.setName(topicAsset.getTitle());
                items.add(item);
            }

            int totalCount = totalAvailableCount + totalPaidCount;
            if (totalCount > 0) {
                // Same widget summary as for attachments: the subtext comes from available versus
                // total topics, and the widget flags stay unchanged.
                setupItemData(context, widgetItem, widgetItem, categoryTypeAsset, totalCount, totalAvailableCount, totalPaidCount, true, false, false);
            }
        }
        widgetItem.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, items);
    }

    /**
     * Builds one card per category or quiz of the widget's category type. It groups each top
     * category with its recursive subcategories, counts open and locked content for the group, and
     * picks the card's destination from those counts. It then writes a widget-level summary and
     * sorts open cards ahead of locked ones.
     */
    private void createCategoriesCards(@NonNull Context context, @NonNull NavigationItemAsset widgetItem) {
        Debug.v();
        // The start time only feeds the timing debug logs.
        long timeStart = System.currentTimeMillis();
        final ArrayList<NavigationItemAsset> items = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();

        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(contentResolver, widgetItem.getResourceId());
        Debug.v("categoryType: %s", categoryTypeAsset);
        if (categoryTypeAsset != null) {
            Debug.v("Setup time: %s", System.currentTimeMillis() - timeStart);

            Debug.v("Purchase orders time: %s", System.currentTimeMillis() - timeStart);
            ArrayList<CategoryAsset> categories = new ArrayList<>();

            boolean groupCategories = false;
            // Every category destination loads categories for this single category type and turns
            // on grouping, while "quizzes" loads quiz categories directly and keeps
            // groupCategories false.
            switch (widgetItem.getNavigationDestination()) {
                case "flashcard_categories":
                case "term_categories":
                case "topic_categories":
                case "attachment_categories":
                case "scenario_categories":
                case "quiz_categories":
                case "flashcards":
                    final CategoryTypeAsset finalCategoryTypeAsset = categoryTypeAsset;
                    // A single-element set holding this category type's id, built with an
                    // anonymous HashSet subclass whose initializer block adds it.
                    Set<Integer> categoryTypeIds = new HashSet<Integer>() {{
                        add(finalCategoryTypeAsset.getId());
                    }};
                    categories.addAll(AssetHelper.loadCategories(context, categoryTypeIds, "0", null, false, false, false));
                    groupCategories = true;
                    break;
                case "quizzes":
                    categories = AssetHelper.loadQuizzes(context.getContentResolver(), categoryTypeAsset);
                    break;
            }

            int totalAvailableTerms = 0;
            int totalPaidTerms = 0;
            for (CategoryAsset thisCategory : categories) {
                Debug.v("Category: %s", thisCategory.getName());
                // The group always starts with the top category itself at index 0; subcategories
                // are added only when grouping is on.
                ArrayList<CategoryAsset> categoryGroup = new ArrayList<>();
                categoryGroup.add(thisCategory);
                if (groupCategories) {
                    if (!"quiz_categories".equals(widgetItem.getNavigationDestination()) && !"scenario_categories".equals(widgetItem.getNavigationDestination())) {
                        // Quiz and scenario categories use the CategoryInfo overload of the
                        // recursive subcategory loader, while the other category destinations use
                        // the id overload.
                        categoryGroup.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context, thisCategory.getId()));
                    } else {
                        CategoryInfo categoryInfo = new CategoryInfo(thisCategory);
                        categoryGroup.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context, categoryInfo, true));
                    }
                }

                int categoryGroupSize = categoryGroup.size();
                int[] categoryIds = new int[categoryGroupSize];
                ArrayList<CategoryAsset> availableCategories = new ArrayList<>();
                ArrayList<CategoryAsset> paidCategories = new ArrayList<>();
                // The rate limit check is given the whole group for this destination, and runs
                // before the access split below.
                RateLimitHelper.checkRateLimit(context, widgetItem.getNavigationDestination(), categoryGroup);
                // Splits the group into open and locked lists. Only open categories fill their
                // slot in categoryIds, so group ids 10 (open), 11 (locked) and 12 (open) give [10,
                // 0, 12].
                for (int i = 0; i < categoryIds.length; i++) {
                    CategoryAsset category = categoryGroup.get(i);

                    if (category.isPurchaseOrderFree(context) || category.isPurchaseOrderPremiumPurchased()) {
                        availableCategories.add(category);
                        categoryIds[i] = category.getId();
                    } else {
                        paidCategories.add(category);
                    }
                }

                int totalAvailableItems = 0;
                int totalPaidItems = 0;
                boolean rootCategory;
                // Per-group counts. The top category ends up in exactly one of the two lists,
                // because it is the group's first element.
                switch (widgetItem.getNavigationDestination()) {
                    case "scenario_categories":
                    case "quiz_categories":
                        rootCategory = availableCategories.contains(thisCategory);
                        // Scenarios and quizzes count subcategories, not the top category. For
                        // example, an open top with 2 open and 1 locked subcategory gives 2
                        // available and 1 paid.
                        totalAvailableItems = availableCategories.size() + (rootCategory ? -1 : 0);
                        totalAvailableTerms += totalAvailableItems;
                        boolean rootCategoryPaid = paidCategories.contains(thisCategory);
                        totalPaidItems = paidCategories.size() + (rootCategoryPaid ? -1 : 0);
                        totalPaidTerms += totalPaidItems;
                        // A top category with no subcategories counts once in the widget totals,
                        // on the side where it landed, even though its own item counts stay 0.
                        if (rootCategory && totalAvailableItems == 0 && totalPaidItems == 0) {
                            totalAvailableTerms += 1;
                        }
                        if (rootCategoryPaid && totalPaidItems == 0 && totalAvailableItems == 0) {
                            totalPaidTerms += 1;
                        }
                        break;
                    case "quizzes":
                        // A quiz has no group, so it counts as exactly one available or one paid
                        // item.
                        rootCategory = availableCategories.contains(thisCategory);
                        if (rootCategory) {
                            totalAvailableItems = 1;
                            totalAvailableTerms += totalAvailableItems;
                        } else {
                            rootCategory = paidCategories.contains(thisCategory);
                            if (rootCategory) {
                                totalPaidItems = 1;
                                totalPaidTerms += totalPaidItems;
                            }
                        }
                        break;
                    case "flashcards":
                    case "flashcard_categories":
                    case "term_categories":
                    case "attachment_categories":
                    case "topic_categories":
                        // Content categories count content rows, such as flashcards, attachments
                        // or topics, across the open and the locked categories separately.
                        totalAvailableItems = getCategoryFlashcardCounts(context, widgetItem, availableCategories);
                        totalPaidItems = getCategoryFlashcardCounts(context, widgetItem, paidCategories);
                        totalAvailableTerms += totalAvailableItems;
                        totalPaidTerms += totalPaidItems;
                        break;
                }
                int totalItems = totalAvailableItems + totalPaidItems;

                NavigationItemAsset item = new NavigationItemAsset();
                // Cards take the widget's id, not the category's; the category itself travels as
                // the bundle asset.
                item.setId(widgetItem.getId());
                item.setName(thisCategory.getName());
                item.getExtraBundle().putParcelable("key_extra_bundle_asset", thisCategory);
                switch (widgetItem.getNavigationDestination()) {
                    case "scenario_categories":
                        // A group larger than one means the category has subcategories, so the
                        // card reopens the same category-list destination, scoped to this category
                        // id.
                        if (categoryGroupSize - 1 > 0) {
                            item.setNavigationDestination("scenario_categories");
                            item.setResourceId(widgetItem.getResourceId());
                            item.getExtraBundle().putInt("extra_categories_category_id", thisCategory.getId());
                            setupItemData(context, item, widgetItem, categoryTypeAsset, totalItems, totalAvailableItems, totalPaidItems, groupCategories && totalItems > 0, true, true);
                        } else {
                            // A leaf scenario passes 1 total and 1 or 0 available. The open case
                            // is true only when the category itself is open, and that return value
                            // chooses between "scenario" and upgrade. With setPurchaseOrder on and
                            // a total of 1, the card's flags are set to that same access value.
                            boolean hasAccess = setupItemData(context, item, widgetItem, categoryTypeAsset, 1, availableCategories.contains(thisCategory) ? 1 : 0, 0, groupCategories && totalItems > 0, true, true);
                            if (hasAccess) {
                                item.setNavigationDestination("scenario");
                            } else {
                                item.setNavigationDestination("upgrade");
                                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                            }
                            item.setResourceId(thisCategory.getId());
                        }
                        items.add(item);
                        break;
                    case "quiz_categories":
                        if (categoryGroupSize - 1 > 0) {
                            item.setNavigationDestination("quiz_categories");
                            item.setResourceId(widgetItem.getResourceId());
                            item.getExtraBundle().putInt("extra_categories_category_id", thisCategory.getId());
                            setupItemData(context, item, widgetItem, categoryTypeAsset, totalItems, totalAvailableItems, totalPaidItems, groupCategories && totalItems > 0, true, true);
                        } else {
                            // A leaf quiz category follows the same rule as a leaf scenario, with
                            // "quiz" as its open destination.
                            boolean hasAccess = setupItemData(context, item, widgetItem, categoryTypeAsset, 1, availableCategories.contains(thisCategory) ? 1 : 0, 0, groupCategories && totalItems > 0, true, true);
                            if (hasAccess) {
                                item.setNavigationDestination("quiz");
                            } else {
                                item.setNavigationDestination("upgrade");
                                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                            }
                            item.setResourceId(thisCategory.getId());
                        }
                        items.add(item);
                        break;
                    case "quizzes":
                        // Quiz cards get no subtext, because groupCategories is false on this
                        // path; setupItemData still sets their purchase flags from the count.
                        if (totalItems > 0) {
                            boolean hasAccess = setupItemData(context, item, widgetItem, categoryTypeAsset, totalItems, totalAvailableItems, totalPaidItems, groupCategories, true, true);
                            if (hasAccess) {
                                item.setNavigationDestination("quiz");
                                item.setResourceId(thisCategory.getId());
                            } else {
                                item.setNavigationDestination("upgrade");
                                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                            }
                            items.add(item);
                        }
                        break;
                    case "flashcards":
                        // Flashcard cards appear only for groups with content, and open the
                        // widget's flashcards scoped to the open category ids of the group.
                        if (totalItems > 0) {
                            boolean hasAccess = setupItemData(context, item, widgetItem, categoryTypeAsset, totalItems, totalAvailableItems, totalPaidItems, groupCategories, true, true);
                            if (hasAccess) {
                                item.setNavigationDestination("flashcards");
                                item.setResourceId(widgetItem.getResourceId());
                                item.getExtraBundle().putIntArray(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                            } else {
                                item.setNavigationDestination("upgrade");
                                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                            }
                            items.add(item);
                        }
                        break;
                    case "flashcard_categories":
                    case "term_categories":
                    case "attachment_categories":
                    case "topic_categories":
                        if (totalItems > 0) {
                            // Access is worked out first, because leaf categories below use it to
                            // choose between the content screen and upgrade.
                            boolean hasAccess = setupItemData(context, item, widgetItem, categoryTypeAsset, totalItems, totalAvailableItems, totalPaidItems, groupCategories, true, true);
                            if (categoryGroupSize - 1 > 0) {
                                item.setNavigationDestination(widgetItem.getNavigationDestination());
                                item.setResourceId(widgetItem.getResourceId());
                                // Topic categories pass the category under the search key, while
                                // the other category destinations use the categories key.
                                item.getExtraBundle().putInt("topic_categories".equals(widgetItem.getNavigationDestination()) ? "extra_search_category_id" : "extra_categories_category_id", thisCategory.getId());
                            } else {
                                boolean topicCategories = "topic_categories".equalsIgnoreCase(widgetItem.getNavigationDestination());
                                // Leaf topic categories skip the access check here and always go
                                // to the topic list; lock handling for them happens only in the
                                // single-topic case below.
                                if (hasAccess || topicCategories) {
                                    switch (widgetItem.getNavigationDestination()) {
                                        case "flashcard_categories":
                                            item.setNavigationDestination("flashcards");
                                            item.getExtraBundle().putIntArray(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                                            break;
                                        case "term_categories":
                                            item.setNavigationDestination("terminology");
                                            item.getExtraBundle().putIntArray(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                                            break;
                                        case "attachment_categories":
                                            item.setNavigationDestination("attachments");
                                            item.getExtraBundle().putIntArray("extra_attachments_category_ids", categoryIds);
                                            break;
                                        case "topic_categories":
                                            item.setNavigationDestination("topics");
                                            item.getExtraBundle().putInt("extra_search_category_id", thisCategory.getId());
                                            // For a topic category holding exactly one topic: if
                                            // that topic is counted as open, and
                                            // loadTopicsForCategoryId returns just that one open
                                            // topic, the card opens it directly with its category
                                            // id set; if the single topic is locked, the card goes
                                            // to upgrade.
                                            if (totalItems == 1) {
                                                if (totalAvailableItems == 1) {
                                                    ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForCategoryId(context, thisCategory.getId());
                                                    if (topicAssets.size() == 1) {
                                                        TopicAsset topicAsset = topicAssets.get(0);
                                                        if (topicAsset.isPurchaseOrderFree(context) || topicAsset.isPurchaseOrderPremiumPurchased()) {
                                                            topicAsset.setCategoryId(thisCategory.getId());
                                                            item.setNavigationDestination("topic");
                                                            item.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
                                                        }
                                                    }
                                                } else {
                                                    item.setNavigationDestination("upgrade");
                                                    item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                                                }
                                            }
                                            break;
                                    }
                                } else {
                                    // The upgrade screen also gets the original destination type
                                    // and the locked group's item count.
                                    item.setNavigationDestination("upgrade");
                                    item.getExtraBundle().putString(context.getString(R.string.property_destination_type), widgetItem.getNavigationDestination());
                                    item.getExtraBundle().putInt(context.getString(R.string.property_item_count), totalItems);
                                    item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, thisCategory.getId()));
                                }
                            }
                            items.add(item);
                        }
                        break;
                }
            }
            // The widget summary adds up the terms across all groups. It writes a subtext only
            // when grouping is on, so "quizzes" widgets keep their existing description, and it
            // never touches the widget's purchase flags.
            int totalItems = totalAvailableTerms + totalPaidTerms;
            if (totalItems > 0) {
                setupItemData(context, widgetItem, widgetItem, categoryTypeAsset, totalItems, totalAvailableTerms, totalPaidTerms, groupCategories, false, false);
            }
        }

        ArrayList<NavigationItemAsset> freeItems = new ArrayList<>();
        ArrayList<NavigationItemAsset> paidItems = new ArrayList<>();
        // A stable split: open cards first, then locked ones, with the load order kept inside each
        // part.
        for (NavigationItemAsset item : items) {
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, item);

            if (item.isPurchaseOrderFree(context) || item.isPurchaseOrderPremiumPurchased()) {
                freeItems.add(item);
            } else {
                paidItems.add(item);
            }
        }
        items.clear();
        items.addAll(freeItems);
        items.addAll(paidItems);

        widgetItem.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, items);

        Debug.v("Loading time: %dms", System.currentTimeMillis() - timeStart);
    }

    /**
     * Counts content rows for the given categories, batching them with Utils.split(categories, 50)
     * and summing one count query per batch. Attachment and topic categories match on
     * "category_id", and the rest match on "categories.id".
     */
    private int getCategoryFlashcardCounts(@NonNull Context context, NavigationItemAsset widgetItem, ArrayList<CategoryAsset> categories) {
        int returnValue = 0;
        String selection;
        switch (widgetItem.getNavigationDestination()) {
            case "attachment_categories":
            case "topic_categories":
                selection = "category_id";
                break;
            default:
                selection = "categories.id";
                break;
        }
        List<List<CategoryAsset>> subGroupCategories = Utils.split(categories, 50);
        for (List<CategoryAsset> subGroupCategory : subGroupCategories) {
            int len = subGroupCategory.size();
            StringBuilder sbSelection = new StringBuilder();
            sbSelection.append(selection).append(" IN(");
            String[] selectionArgs = new String[len];
            // The ids become bound arguments behind placeholders. For example, three categories
            // give "categories.id IN(?,?,?)" with arguments ["10","11","12"].
            for (int i = 0; i < len; i++) {
                CategoryAsset thisCategory = subGroupCategory.get(i);
                selectionArgs[i] = String.valueOf(thisCategory.getId());
                sbSelection.append(i == 0 ? "?" : ",?");
            }
            sbSelection.append(")");

            String finalSelection = sbSelection.toString();
            returnValue += getFlashcardCount(context, widgetItem, finalSelection, selectionArgs);
        }

        Debug.v("count: %d", returnValue);

        return returnValue;
    }

    /**
     * Runs one count(*) query on the product associations content URI chosen by destination:
     * flashcards by default, attachments with the supported-media clause added, or topics.
     */
    private int getFlashcardCount(@NonNull Context context, NavigationItemAsset widgetItem, String selection, String[] selectionArgs) {
        int returnValue = 0;

        Uri uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
        switch (widgetItem.getNavigationDestination()) {
            case "attachment_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                selection += " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
                break;
            case "topic_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
                break;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, new String[]{"count(*) AS count"}, selection, selectionArgs, null);
        // A null cursor or an empty result leaves the count at 0.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                returnValue = cursor.getInt(0);
            }
            cursor.close();
        }

        return returnValue;
    }

    /**
     * Fills in subtext and optionally purchase flags on widgetItem, taking fallback wording from
     * defaultItem's destination. It returns true when at least one item is available.
     */
    private boolean setupItemData(@NonNull Context context, @NonNull NavigationItemAsset widgetItem, @NonNull NavigationItemAsset defaultItem, @NonNull CategoryTypeAsset categoryTypeAsset, int totalItems, int totalAvailableItems, int totalPaidItems, boolean hasSubcategories, boolean boldSubtext, boolean setPurchaseOrder) {
        String singular = categoryTypeAsset.getDisplayNameSingular();
        String plural = categoryTypeAsset.getDisplayNamePlural();

        // If either display name is empty, both are replaced together, so singular and plural
        // always come from the same source.
        if (TextUtils.isEmpty(singular) || TextUtils.isEmpty(plural)) {
            switch (defaultItem.getNavigationDestination()) {
                case "scenario_categories":
                    singular = context.getString(R.string.scenario);
                    plural = context.getString(R.string.scenarios);
                    break;
                case "custom_quiz":
                case "quiz_categories":
                case "quizzes":
                    singular = context.getString(R.string.quiz);
                    plural = context.getString(R.string.quizzes);
                    break;
                case "flashcards":
                case "term_categories":
                case "flashcard_categories":
                    singular = context.getString(R.string.question);
                    plural = context.getString(R.string.questions);
                    break;
                default:
                    singular = context.getString(R.string.item);
                    plural = context.getString(R.string.items);
                    break;
            }
        }

        boolean hasAccess = totalAvailableItems > 0;

        String subtext = null;
        if (hasSubcategories) {
            // Subtext cases. With nothing open, it shows the total, for example 5 and the plural
            // name. With nothing locked, it shows the available count. With both, the partial-free
            // string shows available of total, for example 3 of 5. With all counts at zero, the
            // description is stored as null.
            if (totalAvailableItems == 0 && totalItems > 0) {
                int string = boldSubtext ? R.string.category_status_bold : R.string.category_status;
                // The plural or singular name is chosen by the number shown, so a count of 1 uses
                // the singular name.
                subtext = context.getString(string, totalItems, totalItems != 1 ? plural : singular);
            } else if (totalPaidItems == 0 && totalAvailableItems > 0) {
                int string = boldSubtext ? R.string.category_status_bold : R.string.category_status;
                subtext = context.getString(string, totalAvailableItems, totalAvailableItems != 1 ? plural : singular);
            } else if (totalItems > 0) {
                int string = boldSubtext ? R.string.category_status_partial_free_bold : R.string.category_status_partial_free;
                subtext = context.getString(string, totalAvailableItems, totalItems, totalItems != 1 ? plural : singular);
            }

            // The description is written only when hasSubcategories is true; otherwise any
            // existing description stays.
            widgetItem.getExtraBundle().putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, subtext);
        }

        // Both flags are set to the same access value, and only when there is something to count,
        // so a zero total leaves the item's flags unchanged.
        if (setPurchaseOrder && totalItems > 0) {
            widgetItem.setPurchaseOrderFree(hasAccess);
            widgetItem.setPurchaseOrderPremiumPurchased(hasAccess);
        }

        Debug.v("subtext: %s", widgetItem.getExtraBundle().getString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION));

        return hasAccess;
    }
}
