/*
 * Picks the first checklist to show from a list of candidate ids and prepares its items for
 * navigation. doWork loads each id in order. It skips checklists that are missing or have no
 * state, and skips completed ones unless single-checklist mode is set. The first checklist that
 * passes is returned after its items are adjusted by action type. Some actions change or tag an
 * item's navigation target. The account and membership actions mark the item completed in the
 * checklist state when their condition holds. doWork returns null when no id qualifies.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Loads a single checklist
 */
public class ChecklistViewModel extends BaseViewModel<ChecklistAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    /**
     * When true, a completed checklist is still returned. When false, completed checklists are
     * passed over in favour of later ids.
     */
    private boolean bSingleChecklist;
    /**
     * Candidate ids in priority order. Null or empty makes doWork return null.
     */
    private int[] mChecklistIds;

    public void setArguments(NavigationItemAsset navigationItemAsset, boolean singleChecklist, int... checklistIds) {
        mNavigationItemAsset = navigationItemAsset;
        bSingleChecklist = singleChecklist;
        mChecklistIds = checklistIds;
    }

    @Override
    public ChecklistAsset doWork(@NonNull Context context) {
        if (mChecklistIds != null) {
            ChecklistAsset checklistAsset;
            // Example: for ids {4, 9} where 4 is completed and bSingleChecklist is false, 4 is
            // skipped and 9 is returned if it loads with a state.
            for (int checklistId : mChecklistIds) {

                // Load checklist based on checklist id
                checklistAsset = AssetHelper.loadChecklist(context, checklistId);
                if (checklistAsset != null) {
                    ChecklistState checklistState = checklistAsset.getChecklistState();
                    if (checklistState != null) {

                        // Don't show checklist if completed and single checklist is false
                        boolean skip = checklistState.isCompleted() && !bSingleChecklist;
                        if (!skip) {
                            // Finish loading checklist items' navigation item assets
                            for (ChecklistItemAsset checklistItemAsset : checklistAsset.getChecklistItems()) {
                                NavigationItemAsset navigationItemAsset = checklistItemAsset.getNavigationItemAsset();
                                // The parent navigation item's bundle data is passed to each
                                // item's own navigation item before the action-specific changes
                                // below.
                                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);

                                // Handle special checklist action type assignments
                                String action = checklistItemAsset.getAction();
                                // Actions not listed here leave the item's navigation target
                                // unchanged.
                                switch (action) {
                                    case "Set Study Goal": {
                                        navigationItemAsset.setNavigationDestination("internal_study_goal");
                                    }
                                    break;

                                    case "Create Account": {
                                        // The completed-id check means the action is logged and
                                        // the id recorded only the first time this item is found
                                        // incomplete, so repeated loads do not log it again.
                                        if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
                                            // Log completed checklist item
                                            ChecklistHelper.completedChecklistAction(context, "Create Account");
                                            checklistState.addCompletedChecklistItemId(checklistItemAsset.getId());
                                        }
                                    }
                                    break;

                                    case "Unlock Membership": {
                                        if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
                                            // The membership item counts as done only when no
                                            // upgrade is available. Otherwise it stays incomplete
                                            // and is checked again on a later load.
                                            UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
                                            // Only complete if no upgrade is available
                                            if (upgradeStatus.status == UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE) {
                                                // Log completed checklist item
                                                ChecklistHelper.completedChecklistAction(context, "Unlock Membership");
                                                checklistState.addCompletedChecklistItemId(checklistItemAsset.getId());
                                            }
                                        }
                                    }
                                    break;

                                    case "Complete Tooltips Tour":
                                        // These two actions only add a true boolean extra to the
                                        // item's navigation bundle. For the mini sim, the key is
                                        // the action text itself.
                                        navigationItemAsset.getExtraBundle().putBoolean("key_onboarding_flow", true);
                                        break;

                                    case "Complete Mobile Mini Sim": {
                                        navigationItemAsset.getExtraBundle().putBoolean("Complete Mobile Mini Sim", true);
                                    }
                                    break;
                                }
                            }
                            // Returns after the first qualifying checklist, so later ids are never
                            // loaded.
                            return checklistAsset;
                        }
                    }
                }
            }
        }
        return null;
    }
}
