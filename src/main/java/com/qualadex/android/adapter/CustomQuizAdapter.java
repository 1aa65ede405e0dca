/*
 * Lists the user's custom quizzes. Each row opens its quiz, or in edit mode toggles a checkbox
 * marking it for deletion. The adapter itself is the click listener for every row and finds the
 * clicked quiz through the asset stored as the row's tag in `onBindViewHolder`. Marked quizzes
 * collect in a pending list until `deleteQuizzes` removes them from user storage and from the
 * displayed list.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomQuizAdapter extends RecyclerView.Adapter<CustomQuizAdapter.CustomQuizViewHolder>
        implements View.OnClickListener {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private boolean mEditMode = false;
    /**
     * Holds the list passed to `setData` itself, so removals made by `deleteQuizzes` also change
     * the caller's list.
     */
    private ArrayList<NavigationItemAsset> mNavigationUserQuizAssets = new ArrayList<>();
    /**
     * Quizzes marked for deletion. `onBindViewHolder` reads it to restore checkbox state on
     * recycled rows.
     */
    private final ArrayList<NavigationItemAsset> mNavigationUserQuizAssetsToDelete = new ArrayList<>();
    /**
     * The dashboard item whose name is copied onto a quiz before it is opened.
     */
    private final NavigationItemAsset mNavigationItemAsset;

    public CustomQuizAdapter(Context context, NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    private void onItemClick(@NonNull View v) {
        // The tag is the asset set during binding.
        NavigationItemAsset navigationItemAsset = (NavigationItemAsset) v.getTag();

        if (mEditMode) {
            CheckBox checkbox = v.findViewById(R.id.checkbox);
            // Toggling keeps the pending list and the checkbox in step. Unchecked adds the asset
            // and checks the box; checked removes it and unchecks the box.
            if (!checkbox.isChecked()) {
                mNavigationUserQuizAssetsToDelete.add(navigationItemAsset);
                checkbox.setChecked(true);
            } else {
                mNavigationUserQuizAssetsToDelete.remove(navigationItemAsset);
                checkbox.setChecked(false);
            }
        } else {
            // Copy the dashboard name to the selected item, then show its fragment.
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
            // The context is cast to `Activity`, so this adapter must be created with an activity
            // context.
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        }
    }

    public void deleteQuizzes() {
        Debug.v();
        for (NavigationItemAsset navigationItemAsset : mNavigationUserQuizAssetsToDelete) {
            // Pending entries not found in the displayed list are skipped, so they are neither
            // deleted nor reported.
            int index = mNavigationUserQuizAssets.indexOf(navigationItemAsset);
            if (index != -1) {
                // Each deletion removes the quiz from user storage and from the list, then logs an
                // event with the quiz name.
                UserHelper.deleteUserQuiz(mContext, navigationItemAsset.getId());
                mNavigationUserQuizAssets.remove(index);

                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put(mContext.getString(R.string.property_name_of_quiz), navigationItemAsset.getName());
                Analytics.trackEvent(mContext.getString(R.string.event_deleted_custom_quiz), eventMap);
            }
        }
        // The pending list is emptied after the loop, whether or not each entry was found.
        mNavigationUserQuizAssetsToDelete.clear();
    }

    @Override
    public int getItemCount() {
        return mNavigationUserQuizAssets.size();
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        int viewId = view.getId();
        // Only views with the `subcategory_cell` id are handled.
        if (viewId == R.id.subcategory_cell) {
            onItemClick(view);
        }
    }

    public void setData(@NonNull ArrayList<NavigationItemAsset> navigationUserQuizAssets) {
        Debug.v();
        mNavigationUserQuizAssets = navigationUserQuizAssets;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        Debug.v("editMode: %b", editMode);
        mEditMode = editMode;
        // Rebinding shows or hides every row's checkbox for the new mode.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CustomQuizViewHolder holder, int position) {
        Debug.v("position: %d", position);

        final NavigationItemAsset navigationUserQuizAsset = mNavigationUserQuizAssets.get(position);

        // The lock icon appears only when the quiz is neither free nor premium-purchased.
        holder.lock.setVisibility(
                navigationUserQuizAsset.isPurchaseOrderFree(mContext) || navigationUserQuizAsset.isPurchaseOrderPremiumPurchased() ?
                        View.GONE : View.VISIBLE);
        holder.title.setText(navigationUserQuizAsset.getName());
        // Reads the status line from the asset's extra bundle.
        holder.status.setText(navigationUserQuizAsset.getExtraBundle().getString("extra_custom_quiz_status_text"));
        holder.checkbox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        holder.checkbox.setChecked(mNavigationUserQuizAssetsToDelete.contains(navigationUserQuizAsset));
        // The accessibility label uses the zero-based row position, so the first row's label is
        // built with 0.
        holder.checkbox.setContentDescription(mContext.getString(R.string.checkbox_x, position));
        // Stores the asset on the row so `onItemClick` can recover it.
        holder.itemView.setTag(navigationUserQuizAsset);
    }

    @Override
    public CustomQuizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomQuizViewHolder(mLayoutInflater.inflate(R.layout.category_row, parent, false));
    }

    public class CustomQuizViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView status;
        CheckBox checkbox;
        ImageView lock;

        public CustomQuizViewHolder(View itemView) {
            super(itemView);

            // The bar and lock from the shared `category_row` layout start hidden. Binding then
            // decides the lock's visibility per quiz.
            itemView.findViewById(R.id.bar).setVisibility(View.GONE);
            title = itemView.findViewById(R.id.category);
            status = itemView.findViewById(R.id.status);
            checkbox = itemView.findViewById(R.id.checkbox);
            lock = itemView.findViewById(R.id.btn_lock);
            lock.setVisibility(View.GONE);

            itemView.setOnClickListener(CustomQuizAdapter.this);
        }
    }
}
