package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.ProgressFragment;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter class for the Progress page
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.CategoryHolder> {

    /**
     * Categories currently displayed
     */
    private final ArrayList<CategoryInfo> mCategories = new ArrayList<>();

    private final LayoutInflater mLayoutInflater;

    private final Context mContext;

    private final NavigationItemAsset mNavigationItemAsset;

    private final FragmentManager mFragmentManager;

    /**
     * Whether to animate the progress bars
     */
    private boolean bAnimate = true;

    /**
     * Constructor of {@link ProgressAdapter}
     *
     * @param context The initial {@link Context}
     */
    public ProgressAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull FragmentManager fragmentManager) {
        Debug.v();

        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFragmentManager = fragmentManager;
        mNavigationItemAsset = navigationItemAsset;
    }

    /**
     * Updates the UI with the given category list.
     *
     * @param categories The list of categories to display
     * @param animate Should the progress bars be animated?
     */
    public void updateData(@NonNull ArrayList<CategoryInfo> categories, boolean animate) {
        updateData(categories,0, animate);
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new CategoryHolder(mLayoutInflater.inflate(
                R.layout.progress_category_row,
                parent,
                false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Sets the categories used by RecyclerView and updates the UI.
     *
     * @param categories The list of categories to display
     * @param limitCount The number of categories to limit to. If <= 0, no limit.
     * @param animate Should the progress bars be animated?
     */
    public void updateData(@NonNull ArrayList<CategoryInfo> categories, int limitCount, boolean animate) {
        Debug.v();

        ArrayList<CategoryInfo> newList = new ArrayList<>();
        ArrayList<CategoryInfo> unseen = new ArrayList<>();
        ArrayList<CategoryInfo> seen = new ArrayList<>();
        for (CategoryInfo category : categories) {
            // Section headers are not categories, skip them.
            if (category instanceof CategoriesSection) {
                continue;
            }
            // A category with neither correct nor incorrect answers counts as unseen, so it never
            // enters the percentage sort below, where its total would be zero.
            if (category.correct <= 0 && category.incorrect <= 0) {
                unseen.add(category);
            } else {
                seen.add(category);
            }
        }

        // Highest percentage correct first
        seen.sort((y, x) -> {
            // The lambda names its arguments (y, x) and compares x against y, which reverses
            // natural order so the highest percentage comes first. For example, 8 of 10 correct
            // gives 80.0 and sorts ahead of 3 of 6 correct, which gives 50.0.
            int xt = x.correct + x.incorrect;
            int yt = y.correct + y.incorrect;
            double xPercentageCorrect = 100.0 / xt * x.correct;
            double yPercentageCorrect = 100.0 / yt * y.correct;
            return Double.compare(xPercentageCorrect, yPercentageCorrect);

        });
        // Both labels are applied to the same object when only one category is seen. The
        // "strongest" label is set last, so it wins in that case.
        if (seen.size() > 0) {
            CategoryInfo bottomCategory = seen.get(seen.size() - 1);
            // This writes into the caller's CategoryInfo objects, so the labels stay on them after
            // this call. A category that was labelled earlier and is no longer first or last keeps
            // its old label.
            bottomCategory.label = mContext.getResources().getString(R.string.weakest);
            CategoryInfo topCategory = seen.get(0);
            topCategory.label = mContext.getResources().getString(R.string.strongest);
        }
        // Seen categories always come before unseen ones, so a limit keeps the ranked categories
        // first and drops unseen ones first.
        newList.addAll(seen);
        newList.addAll(unseen);

        mCategories.clear();

        // A limitCount of zero or less, or a list already within the limit, shows every category.
        if (limitCount > 0 && newList.size() > limitCount) {
            mCategories.addAll(newList.subList(0, limitCount));
        } else {
            mCategories.addAll(newList);
        }

        // The flag is read by every bind that follows, not only the first, so rows that scroll
        // into view later animate the same way.
        bAnimate = animate;
        notifyDataSetChanged();
    }

    /**
     * A {@link RecyclerView.ViewHolder} created and returned by
     * {@link #onCreateViewHolder(ViewGroup, int)}. Has an associated creatable
     * methods to bind data as well as wire up any click listeners.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder {

        TextView mCategoryName;
        TextView mStrength;
        ImageView mMore;
        ProgressMeter mBar;
        TextView mPercentComplete;

        /**
         * Constructor of {@link CategoryHolder}
         *
         * @param view The initial view for recycling
         */
        private CategoryHolder(View view) {
            super(view);

            mCategoryName = view.findViewById(R.id.category);
            mStrength = view.findViewById(R.id.strength);
            mMore = view.findViewById(R.id.more);
            mBar = view.findViewById(R.id.bar);
            mPercentComplete = view.findViewById(R.id.lbl_percent_complete);
        }

        /**
         * Binds data at the given position
         *
         * @param position The adapter position to bind
         */
        private void bind(int position) {
            Debug.v();

            final CategoryInfo info = mCategories.get(position);

            /**
             * 1 - Enable/disable each of the cells, if the cell doesn't have
             * sub caegories we want to disable it.
             */
            itemView.setEnabled(info.subcategoryInfos.size() > 0);

            /**
             * 2. Process user tap
             */
            itemView.setOnClickListener(view -> {
                if (info.subcategoryInfos.size() > 0) {
                    // A copy of the page's NavigationItemAsset is made, so the extra category id
                    // does not get added to the shared instance.
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
                    navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", info.getId());
                    FragmentFactory.commitFragment(mFragmentManager, ProgressFragment.newInstance(navigationItemAsset, info));
                }
            });

            /**
             * 3. Category name
             */
            mCategoryName.setText(info.getName());

            /**
             * 4. More icon
             */
            mMore.setVisibility(info.subcategoryInfos.size() > 0 ? View.VISIBLE : View.INVISIBLE);

            /**
             * 5. Category strength
             */
            mStrength.setText(info.label);

            /**
             * 6. Percentage Correct
             */
            int percentageCorrect = Math.round(100.0F / (info.correct + info.incorrect) * info.correct);
            Debug.v("percentageCorrect: %d", percentageCorrect);
            mPercentComplete.setText(String.format(Locale.getDefault(), "%d%%", percentageCorrect));

            /**
             * 7. Bar
             */
            mBar.updateProgressBar(bAnimate, info.unansweredTotal + info.red + info.yellow + info.green, new int[]{info.red, info.yellow, info.green});
        }

    }
}
