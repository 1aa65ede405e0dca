package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * Works out a three-topic interactive case study's progress from topic view timestamps.
 */
public class InteractiveCaseStudyHelper {

    /**
     * caseStudyState is a bit set: 1 unstarted, 2 in progress, 4 completed now or at some earlier
     * time.
     */
    public static class CaseStudyInfo {
        public int caseStudyState = 0;
        public TopicAsset startTopicAsset = null;
        public TopicAsset currentTopicAsset = null;
        public GroupingAsset groupingAsset = null;
        public ArrayList<Integer> groupingTopicIds = new ArrayList<>();
    }

    /**
     * Loads the case study state and topics of the grouping.
     *
     * @param context       - Context of the application environment.
     * @param groupingAsset - Grouping asset of the case study.
     * @return - Case study info.
     */
    @WorkerThread
    @NonNull
    public static CaseStudyInfo loadCaseStudyInfo(@NonNull Context context, @Nullable GroupingAsset groupingAsset) {
        Debug.v("groupingAsset: %s", groupingAsset);

        // A null grouping returns these defaults, state 0 and no topics.
        CaseStudyInfo caseStudyInfo = new CaseStudyInfo();

        if (groupingAsset != null) {
            caseStudyInfo.groupingAsset = groupingAsset;

            int caseStudyState = 0;

            // get a list of topics for the grouping id
            ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForGroupingId(context, groupingAsset.getId());

            Debug.v("topicAssets: %s", topicAssets.size());

            // Only groupings with exactly three topics, start, middle and end, are evaluated; any
            // other count returns the defaults.
            if (topicAssets.size() == 3) {
                TopicAsset startTopicAsset = null;
                TopicAsset midTopicAsset = null;
                TopicAsset endTopicAsset = null;

                startTopicAsset = topicAssets.get(0);

                // retrieve assets
                midTopicAsset = AssetHelper.loadLastViewedTopicInTree(context, topicAssets.get(1).getId());

                Debug.v("middleTopicAsset: %s", midTopicAsset);

                endTopicAsset = AssetHelper.loadTopicAsset(context, topicAssets.get(2).getId());

                Debug.v("endTopicAsset: %s", endTopicAsset);

                // Placeholder topics have a zero timestamp, so a missing topic counts as never
                // viewed.
                if (midTopicAsset == null) {
                    midTopicAsset = new TopicAsset();
                }

                if (endTopicAsset == null) {
                    endTopicAsset = new TopicAsset();
                }

                // check current state
                if (midTopicAsset.getTopicStateMobileCreatedAt() == 0 && endTopicAsset.getTopicStateMobileCreatedAt() == 0) {
                    Debug.v("state unstarted");

                    AssetAssociable assetAssociable = AssetHelper.loadTopicAssetAssociationsPrimary(context, startTopicAsset.getId());

                    // we're starting from the beginning, nothing has been started yet

                    // set the case study's current topic asset
                    startTopicAsset.setAssetAssociablePrimary(assetAssociable);

                    // Neither the middle nor the end topic has been viewed, so the study starts
                    // from the beginning.
                    caseStudyState |= 1;
                    // The grouping state is set before the completed-in-the-past bit is added, so
                    // it never has both 1 and 4 from this method.
                    groupingAsset.setState(caseStudyState);
                }
                else if (midTopicAsset.getTopicStateMobileCreatedAt() > endTopicAsset.getTopicStateMobileCreatedAt()) {
                    Debug.v("state in-progress");

                    // set the case study's current topic asset
                    ArrayList<Integer> tempPath = TopicAsset.getPathAsList(midTopicAsset.getPath());

                    // if the last viewed topic is at an odd index in the path, use the previous one
                    int lastViewedIndex = tempPath.indexOf(midTopicAsset.getId());
                    if (lastViewedIndex != -1) {
                        // Odd path positions are moved back one, so resuming lands on an even
                        // position; for example index 3 resumes at index 2.
                        if (lastViewedIndex % 2 != 0) {
                            midTopicAsset.setId(tempPath.get(lastViewedIndex - 1));
                        }
                    }

                    // start button text
                    midTopicAsset.setAssetAssociationButtonText(context.getString(R.string.resume));

                    // set the case study's current topic asset
                    startTopicAsset.setAssetAssociablePrimary(midTopicAsset);

                    // The middle topic was viewed more recently than the end topic, so the study
                    // is still under way.
                    caseStudyState |= 2;
                    groupingAsset.setState(caseStudyState);
                }
                else {
                    Debug.v("state completed");

                    AssetAssociable assetAssociable = AssetHelper.loadTopicAssetAssociationsPrimary(context, startTopicAsset.getId());

                    if (assetAssociable != null) {
                        // start button text
                        assetAssociable.setAssetAssociationButtonText(context.getString(R.string.restart));
                    }

                    // set the case study's current topic asset
                    startTopicAsset.setAssetAssociablePrimary(assetAssociable);

                    // This branch also covers equal nonzero timestamps.
                    caseStudyState |= 4;
                    groupingAsset.setState(caseStudyState);
                }

                // we have completed in the past
                if (endTopicAsset.getTopicStateMobileCreatedAt() > 0) {
                    Debug.v("completed in the past");

                    // This can combine with 2, for example 6 for a study that is being retaken.
                    caseStudyState |= 4;
                }

                // update caseStudyInfo based on logic above
                caseStudyInfo.caseStudyState = caseStudyState;
                caseStudyInfo.startTopicAsset = startTopicAsset;

                // update grouping topic ids
                for (TopicAsset topicAsset : topicAssets) {
                    caseStudyInfo.groupingTopicIds.add(topicAsset.getId());
                }
            }
        }

        return caseStudyInfo;
    }

}
