/*
 * Lists grouping assets in a RecyclerView and picks a list-item holder from each asset's grouping
 * type string. updateData replaces the whole list and refreshes every row; until it is called the
 * adapter reports no items. Types other than "Case Study" and "Quiz" get view type 0 and a
 * placeholder holder around a plain View.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.viewholder.BaseViewHolder;
import com.qualadex.android.viewholder.DefaultViewHolder;
import com.qualadex.android.viewholder.InteractiveCaseStudyListItem;
import com.qualadex.android.viewholder.QuizListItem;

import java.util.ArrayList;

/**
 * An {@link androidx.recyclerview.widget.RecyclerView.Adapter} that provides the ability to create
 * {@link com.qualadex.android.viewholder.BaseViewHolder} instances so that items presented in a
 * RecyclerView may behave and be presented differently based on the asset or "type" of asset
 * being rendered.
 */
public class GroupingAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int VIEW_TYPE_INTERACTIVE_CASE_STUDY = 1;
    private static final int VIEW_TYPE_QUIZ = 2;
    private final Context mContext;
    /**
     * Null until updateData runs; getItemCount treats null as empty, and the caller's list is kept
     * by reference.
     */
    private ArrayList<GroupingAsset> mGroupingAssets = null;

    public GroupingAdapter(Context context) {
        Debug.v();
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mGroupingAssets == null ? 0 : mGroupingAssets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the fallback for any unrecognised grouping type; onCreateViewHolder sends it to the
        // default branch.
        int viewType = 0;

        GroupingAsset groupingAsset = mGroupingAssets.get(position);
        switch (groupingAsset.getGroupingType()) {
            case "Case Study":
                viewType = VIEW_TYPE_INTERACTIVE_CASE_STUDY;
                break;

            case "Quiz":
                viewType = VIEW_TYPE_QUIZ;
                break;
        }

        return viewType;
    }

    public void updateData(@NonNull ArrayList<GroupingAsset> groupingAssets) {
        Debug.v();
        mGroupingAssets = groupingAssets;
        // A full refresh is used because the new list may differ at every position.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindAsset(mContext, mGroupingAssets.get(position));
    }

    @Override
    @NonNull
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder;

        switch (viewType) {
            case VIEW_TYPE_INTERACTIVE_CASE_STUDY:
                Debug.v("ics");
                baseViewHolder = new InteractiveCaseStudyListItem(mContext, parent);
                break;

            case VIEW_TYPE_QUIZ:
                Debug.v("quiz");
                baseViewHolder = new QuizListItem(mContext, parent);
                break;

            default:
                // An anonymous DefaultViewHolder subclass wraps a new empty View, so unknown types
                // still get a holder to bind.
                baseViewHolder = new DefaultViewHolder(new View(mContext)) {
                };
                break;
        }

        return baseViewHolder;
    }
}
