/*
 * Shows a list of learning modules, each row with its HTML-rendered title, a progress status and a
 * lock icon, and sends taps either to the upgrade screen or into the module. The owner pushes a
 * list through updateData, which redraws everything. getItemCount and each ItemViewHolder.bind
 * read that same list, with bind looking up the holder's adapter position. The lock icon and the
 * tap handler use the same free-or-premium-purchased test to decide whether a module is open.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class LearningModulesAdapter extends RecyclerView.Adapter {

    /**
     * Used for inflation, the purchase checks and navigation; the click handler casts it to
     * Activity, so it must be one for unlocked rows to open.
     */
    private final Context mContext;
    private ArrayList<LearningModuleAsset> mLearningModuleAssets;

    public LearningModulesAdapter(@NonNull Context context) {
        mLearningModuleAssets = new ArrayList<>();
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder binder = (ItemViewHolder) holder;
        binder.bind();
    }

    @Override
    public int getItemCount() {
        return mLearningModuleAssets.size();
    }

    public void updateData(@NonNull ArrayList<LearningModuleAsset> learningModuleAssets) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show up in
        // getItemCount and bind; notifyDataSetChanged then rebinds every visible row.
        mLearningModuleAssets = learningModuleAssets;
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        TextView title;
        TextView status;
        ImageView lock;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.content);
            // The size is applied once per holder, in pixels from the dimension resource, so it
            // replaces whatever text size the inflated layout sets.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_16));
            status = itemView.findViewById(R.id.status);
            status.setVisibility(View.VISIBLE);
            lock = itemView.findViewById(R.id.lock_icon);
        }

        /**
         * Picks one of three labels from viewed and total: zero viewed gives not started, viewed
         * equal to total gives completed, and anything else shows a rounded percentage; for
         * example 3 of 8 gives 37.5, rounded to 38.
         */
        private String getStatusText(Context context, int viewed, int total) {
            if(viewed == 0) {
                return context.getString(R.string.not_started);
            } else if(viewed == total) {
                return context.getString(R.string.completed);
            } else {
                int percentage = Math.round(viewed * 100.0f / total);
                return context.getString(R.string.in_progress_x_completed, percentage);
            }
        }

        @Override
        public void bind() {
            // The asset is looked up by adapter position at bind time and captured by the click
            // listener, which is replaced on every bind so a recycled row does not open the asset
            // it showed before.
            final LearningModuleAsset asset = mLearningModuleAssets.get(getBindingAdapterPosition());
            title.setText(Html.fromHtml(asset.getTitle(), Html.FROM_HTML_MODE_LEGACY));
            status.setText(getStatusText(itemView.getContext(), asset.getViewedItems(), asset.getTotalItems()));
            // Passing the current typeface keeps its family and switches only the style: bold once
            // any item is viewed, normal otherwise.
            status.setTypeface(status.getTypeface(), asset.getViewedItems() == 0 ? Typeface.NORMAL : Typeface.BOLD);
            lock.setVisibility(asset.isPurchaseOrderFree(mContext) || asset.isPurchaseOrderPremiumPurchased() ? View.GONE : View.VISIBLE);

            itemView.setOnClickListener(v -> {
                // Same test as the lock icon: a module that is neither free nor premium-purchased
                // opens the upgrade screen instead of the module.
                if (!asset.isPurchaseOrderFree(mContext) &&
                        !asset.isPurchaseOrderPremiumPurchased()) {
                    FragmentFactory.showUpgradeScreen(mContext);
                    return;
                }

                // Navigation is described by the module id plus the learning_module destination
                // and handed to FragmentFactory.
                NavigationItemAsset navigationItem = new NavigationItemAsset();
                navigationItem.setResourceId(asset.getId());
                navigationItem.setNavigationDestination("learning_module");
                FragmentFactory.setFragment((Activity) mContext, navigationItem);
            });
        }
    }
}
