/*
 * Builds a fully populated topic from the partly filled TopicAsset given to setTopic, which must
 * be called before doWork. It reloads the topic by id, then attaches its primary and content
 * associations and its sub-topics with their own content associations. It also adds the category
 * id and name, the requested sub-topic path and the "updown" rating state. It returns null when no
 * stored topic has that id.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.TopicAsset;

public class TopicViewModel extends BaseViewModel<TopicAsset> {

    private TopicAsset mTopicAsset;

    public void setTopic(TopicAsset topicAsset) {
        mTopicAsset = topicAsset;
    }

    @Override
    public TopicAsset doWork(@NonNull Context context) {
        // Load parent topic.
        TopicAsset topicAsset = AssetHelper.loadTopicAsset(context, mTopicAsset.getId());

        // Load associations for parent topic.
        if (topicAsset != null) {
            AssetAssociable assetAssociablePrimary = mTopicAsset.getAssetAssociablePrimary();
            // For a "Case Study" topic, a primary association already on the passed topic is kept.
            // Every other topic type, and a case study without one, loads the primary association
            // from storage.
            topicAsset.setAssetAssociablePrimary(!"Case Study".equals(mTopicAsset.getTopicType()) || assetAssociablePrimary == null ? AssetHelper.loadTopicAssetAssociationsPrimary(context, mTopicAsset.getId()) : assetAssociablePrimary);
            topicAsset.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, mTopicAsset.getId()));

            // Load sub-topics.
            topicAsset.setSubTopics(AssetHelper.loadTopicAssetSubtopics(context, mTopicAsset.getId()));

            // Load topic associations for each sub-topic.
            for (TopicAsset subTopicAsset : topicAsset.getSubTopics()) {
                subTopicAsset.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, subTopicAsset.getId()));
            }

            // Load category info.
            CategoryAsset categoryAsset = AssetHelper.loadCategory(context, mTopicAsset.getCategoryId(), false, false);
            // The category id and name are copied onto each sub-topic too, so they match their
            // parent. If no category is found, all keep the values their own loads gave them.
            if (categoryAsset != null) {
                int categoryId = categoryAsset.getId();
                String categoryName = categoryAsset.getName();
                topicAsset.setCategoryId(categoryId);
                topicAsset.setCategoryName(categoryName);
                for (TopicAsset subTopicAsset : topicAsset.getSubTopics()) {
                    subTopicAsset.setCategoryId(categoryId);
                    subTopicAsset.setCategoryName(categoryName);
                }
            }

            // Assign sub-topic path from the requested topic.
            topicAsset.setSubTopicPath(mTopicAsset.getSubTopicPath());

            // Load rating state.
            topicAsset.setRatingState(AssetHelper.loadRatingStateForAssetId(context.getContentResolver(), topicAsset, "updown"));
        }
        Debug.v("topic: %s", topicAsset);
        return topicAsset;
    }

}
