package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers that record checklist progress in each checklist's persisted state and start the
 * navigation behind a checklist item.
 */
public class ChecklistHelper {

    // supported ChecklistItemAsset actions
    public static final String ASSET_ACTION_ANSWER_PRACTICE_QUESTIONS             = "Answer Practice Questions";
    public static final String ASSET_ACTION_CREATE_ACCOUNT                        = "Create Account";
    public static final String ASSET_ACTION_CREATE_CUSTOM_QUIZ                    = "Create Custom Quiz";
    public static final String ASSET_ACTION_SEARCH_FOR_A_TOPIC                    = "Search for a Topic";
    public static final String ASSET_ACTION_COMPLETE_INTERACTIVE_CASE_STUDY       = "Complete Interactive Case Study";
    public static final String ASSET_ACTION_COMPLETE_MOBILE_MINI_SIM              = "Complete Mobile Mini Sim";
    public static final String ASSET_ACTION_COMPLETE_TOOLTIPS_TOUR                = "Complete Tooltips Tour";
    public static final String ASSET_ACTION_REVIEW_POSSIBILITY_OF_PASSING         = "Review Possibility of Passing";
    public static final String ASSET_ACTION_SET_STUDY_GOAL                        = "Set Study Goal";
    public static final String ASSET_ACTION_UNLOCK_MEMBERSHIP                     = "Unlock Membership";
    public static final String ASSET_ACTION_VIEW_BOOKMARKS                        = "View Bookmarks";
    public static final String ASSET_ACTION_BOOKMARK_A_TOPIC                      = "Bookmark a Topic";

    /**
     * Checks if supported action for checklist item.
     *
     * @param action - Checklist item action type.
     * @return - True if supported action.
     */
    public static boolean isSupportedChecklistAction(String action) {
        // A switch on a String throws NullPointerException for a null action, so callers must pass
        // a non-null value.
        switch (action) {
            case ASSET_ACTION_CREATE_ACCOUNT:
            case ASSET_ACTION_SEARCH_FOR_A_TOPIC:
            case ASSET_ACTION_COMPLETE_INTERACTIVE_CASE_STUDY:
            case ASSET_ACTION_COMPLETE_MOBILE_MINI_SIM:
            case ASSET_ACTION_COMPLETE_TOOLTIPS_TOUR:
            case ASSET_ACTION_SET_STUDY_GOAL:
            case ASSET_ACTION_REVIEW_POSSIBILITY_OF_PASSING:
            case ASSET_ACTION_CREATE_CUSTOM_QUIZ:
            case ASSET_ACTION_ANSWER_PRACTICE_QUESTIONS:
            case ASSET_ACTION_UNLOCK_MEMBERSHIP:
            case ASSET_ACTION_VIEW_BOOKMARKS:
            case ASSET_ACTION_BOOKMARK_A_TOPIC:
                return true;
        }
        // Any text that is not one of the twelve constants, including differently cased text,
        // counts as unsupported.
        return false;
    }

    /**
     * Associates checklist item to checklist state.
     *
     * @param context - Context of the application environment.
     * @param action  - Action representing completed condition.
     */
    public static void completedChecklistAction(@NonNull Context context, String action) {
        // An asset id of 0 is passed along to the checklist lookup together with the action.
        completedChecklistAction(context, action, 0);
    }

    /**
     * Associates checklist item to checklist state.
     *
     * @param context - Context of the application environment.
     * @param action  - Action representing completed condition.
     * @param assetId - Asset ID.
     */
    public static void completedChecklistAction(@NonNull Context context, String action, int assetId) {
        // get checklists with action
        ArrayList<ChecklistAsset> checklistAssets = AssetHelper.loadChecklistsWithAction(context, action, assetId);
        // Each matching checklist is handled on its own, so one action can advance several
        // checklists at once.
        for (ChecklistAsset checklistAsset : checklistAssets) {
            // required from below
            int completedChecklistItemId = checklistAsset.getCompletedChecklistItemId();

            // get checklist state
            ChecklistState checklistState = checklistAsset.getChecklistState();

            // validate checklist state
            if (checklistState != null && !checklistState.isCompleted() && completedChecklistItemId != 0 && !checklistState.getCompletedChecklistItemIds().contains(completedChecklistItemId)) {
                // The guard lets this step run only for a started, unfinished checklist with a
                // nonzero item id that is not recorded yet, so repeating an action never stores a
                // duplicate id.
                checklistState.addCompletedChecklistItemId(completedChecklistItemId);

                // Only the item id is recorded here; the completed flag is set separately by
                // checkForCompletedState.
                AssetHelper.saveState(context, checklistState);
            }
        }
    }

    /**
     * Checks if checklist state has all completed checklist items.
     *
     * @param context        - Context of the application environment.
     * @param checklistAsset - Checklist asset.
     */
    public static void checkForCompletedState(@NonNull Context context, @Nullable ChecklistAsset checklistAsset) {
        // validate checklist asset
        if (checklistAsset != null) {
            // get checklist state
            ChecklistState checklistState = checklistAsset.getChecklistState();

            // validate checklist state and check if already completed
            if (checklistState != null && !checklistState.isCompleted()) {
                // A checklist with no items passes this loop and is marked completed at once.
                for (ChecklistItemAsset checklistItemAsset : checklistAsset.getChecklistItems()) {
                    if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
                        // One missing item is enough to leave the state unchanged and skip the
                        // save.
                        return;
                    }
                }

                // set completed
                checklistState.setCompleted(true);

                // Saving happens only after every item id has been found in the completed list.
                AssetHelper.saveState(context, checklistState);
            }
        }
    }

    /**
     * Creates new state for classification contexts.
     *
     * @param context  - Context of the application environment.
     * @param contexts - Classification contexts.
     */
    public static void createNewClassificationChecklistState(@NonNull Context context, String... contexts) {
        // search for matching checklists based on classification contexts
        for (String currentContext : contexts) {
            // Each context is searched on its own, so a checklist matching several contexts is
            // visited more than once; the null-state check below keeps it to one new state.
            ArrayList<ChecklistAsset> checklistAssets = AssetHelper.loadChecklistsWithContext(context, currentContext);

            for (ChecklistAsset checklistAsset : checklistAssets) {
                // validate
                if (checklistAsset != null && checklistAsset.getChecklistState() == null) {
                    // A state is created only when none exists, so states already stored are never
                    // reset.
                    ChecklistState newState = new ChecklistState();
                    newState.setChecklistId(checklistAsset.getId());

                    // mark the create account item as completed
                    for (ChecklistItemAsset checklistItemAsset : checklistAsset.getChecklistItems()) {
                        // The account already exists when this runs, so the create-account item
                        // starts out completed; only the first such item is marked.
                        if (ASSET_ACTION_CREATE_ACCOUNT.equals(checklistItemAsset.getAction())) {
                            newState.addCompletedChecklistItemId(checklistItemAsset.getId());
                            break;
                        }
                    }

                    // The state is saved even when no create-account item was found, with an empty
                    // completed list.
                    AssetHelper.saveState(context, newState);
                }
            }
        }
    }

    /**
     * Set navigation destination being performed.
     *
     * @param context            - Context of the application environment.
     * @param checklistItemAsset - Checklist item asset.
     */
    public static void startCheckItemItem(@NonNull Context context, @NonNull ChecklistItemAsset checklistItemAsset) {
        // clear onboarding tour keys if performing complete tooltips tour action
        if (ChecklistHelper.ASSET_ACTION_COMPLETE_TOOLTIPS_TOUR.equals(checklistItemAsset.getAction())) {
            // clear recorded data
            TourHelper.clearUniqueKeys(context, "category_onboarding", UserHelper.getActiveUser(context));
        }

        // navigate to target destination
        NavigationItemAsset navigationItemAsset = checklistItemAsset.getNavigationItemAsset();
        // Without a destination the call does nothing, and neither navigation nor the analytics
        // event happens.
        if (navigationItemAsset.getNavigationDestination() != null) {
            // The cast requires the context to be an Activity; any other context throws
            // ClassCastException.
            FragmentFactory.setFragment((Activity) context, navigationItemAsset);

            // track selected checklist event
            HashMap<String, String> analyticsMap = new HashMap<>();
            analyticsMap.put(context.getString(R.string.property_item_name), checklistItemAsset.getDisplayName());
            analyticsMap.put(context.getString(R.string.property_destination_id), String.valueOf(navigationItemAsset.getResourceId()));
            analyticsMap.put(context.getString(R.string.property_destination_type), navigationItemAsset.getNavigationDestination());
            Analytics.trackEvent(context.getString(R.string.event_selected_checklist_item), analyticsMap);
        }
    }

}
