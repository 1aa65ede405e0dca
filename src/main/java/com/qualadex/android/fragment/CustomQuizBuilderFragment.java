package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.adapter.CustomQuizBuilderAdapter;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CustomQuizBuilderViewModel;

import java.util.ArrayList;

/**
 * Fragment to render the Custom Quiz selection main screen. This includes the list of available
 * category and subcategory selections.
 */
public class CustomQuizBuilderFragment extends BaseFragment implements SubmitButtonStateCallback {

    /**
     * Constants.
     */
    // Arguments.
    public static final String KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_NAVIGATION_DESTINATION = "key_bundle_extra_custom_quiz_source_navigation_destination";
    public static final String KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_RESOURCE_ID = "key_bundle_extra_custom_quiz_source_resource_id";

    /**
     * Variables.
     */
    private CustomQuizBuilderViewModel mCustomQuizBuilderViewModel;
    private CustomQuizBuilderAdapter mAdapter;
    private ArrayList<CategoryInfo> mCategoryData = new ArrayList<>();
    private Button mStartQuizButton;

    public static CustomQuizBuilderFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        // Build a bundle with arguments.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        // Create a new fragment and specify the arguments to be used.
        CustomQuizBuilderFragment fragment = new CustomQuizBuilderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The same list is kept for checking the button state and passed to the adapter, so both see
     * the same selection flags.
     */
    private void updateCategoryData(ArrayList<CategoryInfo> data) {
        // Update category data.
        mCategoryData = data;

        // Set adapter data.
        mAdapter.setData(data);
    }

    /**
     * Builds a quiz only when the item is free or premium has been bought. Otherwise the upgrade
     * screen opens, matching the locked label set in onViewCreated.
     */
    @Override
    public void onClick(View view) {
        Debug.v();

        // Handle click events.
        if (view.getId() == R.id.lbl_flip) {
            // Check if user has available upgrade to create a quiz.
            if (mNavigationItemAsset.isPurchaseOrderFree(mContext) || mNavigationItemAsset.isPurchaseOrderPremiumPurchased()) {
                mAdapter.createCustomQuiz(view);
            } else {
                // Launch upgrade screen.
                FragmentFactory.showUpgradeScreen(mContext);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Setup title.
        setToolbarTitle(mContext.getString(R.string.quiz_creator));

        // Create the list adapter.
        mAdapter = new CustomQuizBuilderAdapter(mContext, mNavigationItemAsset);

        // Setup the submit button callback to update UI.
        mAdapter.setSubmitButtonStateCallback(this);

        // Initialize the view model and setup data updates.
        mCustomQuizBuilderViewModel = new ViewModelProvider(this).get(CustomQuizBuilderViewModel.class);
        mCustomQuizBuilderViewModel.setNavigationItemAsset(mNavigationItemAsset);
        mCustomQuizBuilderViewModel.getData().observe(this, categoryData -> updateCategoryData(categoryData));
        // Loads once at creation; unlike the checklist screen, there is no reload on resume.
        mCustomQuizBuilderViewModel.loadData(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Initialize the view.
        mView = inflater.inflate(R.layout.fragment_custom_quiz_builder, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Initialize the view.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        recyclerView.setAdapter(mAdapter);

        // Check if user has available upgrade to create a quiz.
        boolean hasUpgrade = mNavigationItemAsset.isPurchaseOrderFree(mContext) || mNavigationItemAsset.isPurchaseOrderPremiumPurchased();

        // Initialize the button for starting the quiz.
        mStartQuizButton = view.findViewById(R.id.lbl_flip);
        // Without an upgrade, the button invites a free trial and shows a lock icon. A resource id
        // of 0 means no drawable.
        mStartQuizButton.setText((hasUpgrade) ? R.string.start_your_quiz : R.string.start_your_free_trial);
        mStartQuizButton.setCompoundDrawablesWithIntrinsicBounds((hasUpgrade) ? 0 : R.drawable.icon_lock_text_primary, 0, 0, 0);
        mStartQuizButton.setOnClickListener(this);

        // Setup the submit button state.
        updateSubmitButtonState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        ((RecyclerView) mView.findViewById(R.id.recycler_view)).setAdapter(null);
    }

    /**
     * Enables the start button when any parent or child category is selected. The breaks stop at
     * the first selected item, so a later unselected item cannot clear the result.
     */
    @Override
    public void updateSubmitButtonState() {
        boolean hasSelection = false;

        // An empty category list leaves hasSelection false.
        for (CategoryInfo parentCategoryInfo : mCategoryData) {
            if (hasSelection) {
                break;
            }

            // Check parent selection.
            hasSelection = parentCategoryInfo.selected;

            // A parent's subcategoryInfos must not be null, since it is iterated without a check.
            for (CategoryInfo childCategoryInfo : parentCategoryInfo.subcategoryInfos) {
                if (hasSelection) {
                    break;
                }

                // Check child selection.
                hasSelection = childCategoryInfo.selected;
            }
        }

        // Update output.
        mStartQuizButton.setEnabled(hasSelection);
    }

}
