/*
 * Loads one learning module by id and works out where the user left off. Every section, asset and
 * nested grouping child is scanned for the state "viewed", and the last such position becomes the
 * current asset. The module is marked completed when that position is the final item of the final
 * section. The featured image attachment is then loaded onto the same object.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;

import java.util.ArrayList;

public class LearningModuleViewModel extends BaseViewModel<LearningModuleAsset> {
    private int mLearningModuleId;

    /**
     * Indices start at (0, null, null), so a module with nothing viewed opens at the first
     * section. Later matches overwrite earlier ones, so traversal order decides the result: with
     * viewed items at section 0 asset 2 and at section 1 asset 0, the current asset is (1, 0,
     * null).
     */
    private void buildAssetIndexPath(@NonNull LearningModuleAsset learningModuleAsset) {
        Debug.v();
        LearningModuleAsset.CurrentAsset currentAsset = learningModuleAsset.getCurrentAsset();
        currentAsset.setIndices(0, null, null);

        // Find out where user was last in Learning Module based on asset states...
        ArrayList<ModuleSectionAsset> moduleSectionAssets = learningModuleAsset.getModuleSectionAssets();
        for (ModuleSectionAsset moduleSectionAsset : moduleSectionAssets) {
            int sectionIndex = moduleSectionAssets.indexOf(moduleSectionAsset);
            ArrayList<AssetAssociation> assetAssociations = moduleSectionAsset.getSectionAssets();
            for (AssetAssociation assetAssociation : assetAssociations) {
                int assetIndex = assetAssociations.indexOf(assetAssociation);
                // For a grouping, only its children's states are checked; the grouping
                // association's own state is never read.
                if (assetAssociation instanceof GroupingAssetAssociation) {
                    GroupingAssetAssociation groupingAssetAssociation = (GroupingAssetAssociation) assetAssociation;
                    ArrayList<AssetAssociation> groupingAssetAssociations = groupingAssetAssociation.getGroupingAssetAssociations();
                    for (AssetAssociation groupingAssociation : groupingAssetAssociations) {
                        int groupingIndex = groupingAssetAssociations.indexOf(groupingAssociation);
                        if ("viewed".equals(groupingAssociation.getState())) {
                            currentAsset.setIndices(sectionIndex, assetIndex, groupingIndex);
                        }
                    }
                } else {
                    if ("viewed".equals(assetAssociation.getState())) {
                        currentAsset.setIndices(sectionIndex, assetIndex, null);
                    }
                }
            }
        }

        // Checking if module is completed...
        int sectionIndex = currentAsset.getModuleSectionIndex();
        // Comparing with size - 1 selects the last section, and the -1 guard keeps an index of -1
        // from matching an empty list, where size - 1 is also -1.
        if (sectionIndex == moduleSectionAssets.size() - 1 && sectionIndex != -1) {
            ModuleSectionAsset currentModuleSectionAsset = moduleSectionAssets.get(sectionIndex);
            ArrayList<AssetAssociation> sectionAssets = currentModuleSectionAsset.getSectionAssets();
            int assetIndex = currentAsset.getSectionAssetIndex();
            if (assetIndex == sectionAssets.size() - 1 && assetIndex != -1) {
                AssetAssociation assetAssociation = sectionAssets.get(assetIndex);
                // A grouping as the final asset completes the module only when its last child is
                // the current position. Any other final asset completes it just by being current.
                // Completion is only ever set to true here.
                if (assetAssociation instanceof GroupingAssetAssociation) {
                    GroupingAssetAssociation groupingAssetAssociation = (GroupingAssetAssociation) assetAssociation;
                    ArrayList<AssetAssociation> groupingAssetAssociations = groupingAssetAssociation.getGroupingAssetAssociations();
                    int groupingAssetIndex = currentAsset.getGroupingAssetIndex();
                    if (groupingAssetIndex == groupingAssetAssociations.size() - 1 && groupingAssetIndex != -1) {
                        learningModuleAsset.setCompleted(true);
                    }
                } else {
                    learningModuleAsset.setCompleted(true);
                }
            }
        }
    }

    public void setLearningModuleId(int learningModuleId) {
        mLearningModuleId = learningModuleId;
    }

    @Override
    public LearningModuleAsset doWork(@NonNull Context context) {
        // A missing module yields null, and the index path and attachment steps are skipped.
        LearningModuleAsset learningModuleAsset = AssetHelper.loadLearningModuleAsset(context.getContentResolver(), mLearningModuleId);
        if (learningModuleAsset != null) {
            buildAssetIndexPath(learningModuleAsset);

            // Featured attachment...
            learningModuleAsset.setFeaturedImage(AssetHelper.loadAttachment(context, learningModuleAsset.getFeaturedAttachmentId()));
        }
        return learningModuleAsset;
    }
}
