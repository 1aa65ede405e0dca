/*
 * Lists the user-built quizzes for one navigation item, with a create button, an empty state and
 * an edit mode that reveals a bulk-delete button. onCreate reads a product-configured quiz limit,
 * builds the adapter and a view model whose data is observed into updateUserQuizAssets. Each
 * onResume asks the view model to reload, and every delivered list either shows the recycler view
 * or the empty state before being handed to the adapter. Edit mode lives in the menu item's title:
 * toggleEditMode compares it with the edit and close strings to pick the next state.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CustomQuizAdapter;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CustomQuizViewModel;

import java.util.ArrayList;
import java.util.Objects;

public class CustomQuizListFragment extends BaseFragment {

    /**
     * Fallback cap on the number of quizzes, kept when the product configuration supplies no
     * custom limit.
     */
    public static final int MAX_NUMBER_OF_QUIZZES_DEFAULT = 25;

    private Button mCreateQuizButton;
    private View mDeleteQuizzesButtonHolder;
    private View mEmptyStateView;

    private CustomQuizAdapter mAdapter;
    private CustomQuizViewModel mCustomQuizViewModel;
    private RecyclerView mRecyclerView;
    private ArrayList<NavigationItemAsset> mNavigationUserQuizAssets;
    private int mQuizLimit = MAX_NUMBER_OF_QUIZZES_DEFAULT;

    public static CustomQuizListFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();
        final CustomQuizListFragment fragment = new CustomQuizListFragment();
        final Bundle args = new Bundle();
        // The asset travels in the arguments bundle under this key, so the code that reads it back
        // must use the same string.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_create_quiz) {
            createQuiz();
        }
        else if (id == R.id.btn_delete_quizzes) {
            deleteQuizzes();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // The current value is passed as the default, so the limit stays 25 unless the product
        // configuration defines one.
        mQuizLimit = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_limit), mQuizLimit);

        final CustomQuizAdapter adapter = new CustomQuizAdapter(mContext, mNavigationItemAsset);
        mAdapter = adapter;

        mCustomQuizViewModel = new ViewModelProvider(this).get(CustomQuizViewModel.class);
        mCustomQuizViewModel.setNavigationItemAsset(mNavigationItemAsset);
        // Every list the view model emits goes to updateUserQuizAssets, and the observer is tied
        // to the fragment's lifecycle.
        mCustomQuizViewModel.getData().observe(this, this::updateUserQuizAssets);

        // Registered on the activity with this fragment as owner and RESUMED as the state, so the
        // edit item exists only while this screen is resumed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(
                @NonNull Menu menu,
                @NonNull MenuInflater menuInflater
            ) {
                menuInflater.inflate(com.qualadex.android.R.menu.menu_custom_quiz, menu);

                final MenuItem account = menu.findItem(R.id.user_account);
                if (account != null) {
                    account.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                // Setting the title to close and then toggling drives toggleEditMode into its else
                // branch. It retitles the item to edit, turns edit mode off, hides the delete
                // holder and clears the padding, so every menu rebuild starts out of edit mode.
                final MenuItem edit = menu.findItem(R.id.action_edit);
                if (edit != null) {
                    edit.setTitle(mContext.getString(R.string.close));
                    handleEditToggle(CustomQuizListFragment.this, edit);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_edit) {
                    handleEditToggle(CustomQuizListFragment.this, menuItem);
                    return true;
                }
                return false;
            }
        }, this, Lifecycle.State.RESUMED);
    }

    @Nullable
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        @Nullable ViewGroup container,
        Bundle savedInstanceState
    ) {
        mView = inflater.inflate(R.layout.fragment_custom_quiz_list, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Reloading on each resume refreshes the list after returning from screens such as the
        // quiz builder.
        mCustomQuizViewModel.loadData(mContext);

        String title = mNavigationItemAsset.getName();
        setToolbarTitle(title);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mCreateQuizButton = view.findViewById(R.id.btn_create_quiz);
        mCreateQuizButton.setOnClickListener(this);
        // The create button, empty state, delete holder and list all start hidden until the first
        // non-null list arrives in updateUserQuizAssets.
        mCreateQuizButton.setVisibility(View.GONE);

        String buttonText = AssetHelper.loadProductVar(
            mContext,
            mContext.getString(R.string.custom_quiz_button_text),
            null
        );
        // A null or empty configured text keeps the label from the layout.
        if (!TextUtils.isEmpty(buttonText)) {
            mCreateQuizButton.setText(buttonText);
        }

        mEmptyStateView = view.findViewById(R.id.empty_state);
        mEmptyStateView.setVisibility(View.GONE);

        mDeleteQuizzesButtonHolder = view.findViewById(R.id.btn_delete_quizzes_holder);
        mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
        final View deleteQuizzesButton = view.findViewById(R.id.btn_delete_quizzes);
        deleteQuizzesButton.setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view; clearing it lets the adapter drop the old RecyclerView.
        mRecyclerView.setAdapter(null);
    }

    private void createQuiz() {
        Debug.v();

        // Reachable only after a non-null list has arrived, because the button stays hidden until
        // then. With the default limit, 25 existing quizzes give 25 <= 25, so the dialog appears
        // and the builder does not open.
        if (mQuizLimit <= mNavigationUserQuizAssets.size()) {
            new CustomDialogFragment.Builder(mContext)
                .setTitle(R.string.custom_quiz_limit_reached_title)
                .setSubTitle(Html.fromHtml(mContext.getString(R.string.custom_quiz_limit_reached_subtitle), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.got_it, null)
                .create()
                .show();
        }
        else {
            QuizUtils.startCustomQuizBuilder(mContext, mNavigationItemAsset,
                R.string.event_create_custom_quiz_from_list_screen);
        }
    }

    private void deleteQuizzes() {
        Debug.v();

        if (mAdapter != null) {
            mAdapter.deleteQuizzes();

            // The empty state is shown only if the list held by the fragment has no entries once
            // the adapter has finished deleting.
            if (mNavigationUserQuizAssets != null &&
                mNavigationUserQuizAssets.size() == 0) {
                showEmptyState();
            }
        }

        // Requires mContext to be an Activity. Rebuilding the menu runs onCreateMenu again, which
        // takes the screen back out of edit mode.
        Activity activity = ((Activity) mContext);
        activity.invalidateOptionsMenu();
    }

    private void showEmptyState() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyStateView.setVisibility(View.VISIBLE);

        // Disable lock icon for free offerings or any that are premium purchased.
        boolean purchased = mNavigationItemAsset.isPurchaseOrderFree(mContext) ||
                            mNavigationItemAsset.isPurchaseOrderPremiumPurchased();
        Debug.v("purchased: %b", purchased);

        TextView title = mEmptyStateView.findViewById(R.id.title);
        // Passing 0 for the start drawable removes the lock icon.
        title.setCompoundDrawablesWithIntrinsicBounds(purchased ? 0 : R.drawable.icon_lock, 0, 0, 0);
        String titleText = AssetHelper.loadProductVar(
            mContext,
            mContext.getString(R.string.custom_quiz_header_text),
            null
        );
        // Only null is skipped here, so an empty configured string would blank the title.
        if (titleText != null) {
            title.setText(titleText);
        }

        TextView subtitle = mEmptyStateView.findViewById(R.id.subtitle);
        String subtitleText = AssetHelper.loadProductVar(
            mContext,
            mContext.getString(R.string.custom_quiz_detail_text),
            null
        );
        if (subtitleText != null) {
            subtitle.setText(subtitleText);
        }

        // Custom tweak for tiered subscription based offerings.
        Bundle bundle = mNavigationItemAsset.getExtraBundle();
        // getBoolean returns false when the key is absent, so assets without this extra keep the
        // configured title and subtitle.
        boolean tieredSubscriptionOffering = bundle.getBoolean("extra_widget_carousel_is_tiered_subs");
        // For an unpurchased tiered-subscription offering, this branch overrides the configured
        // header text and hides the subtitle.
        if (!purchased && tieredSubscriptionOffering) {
            subtitle.setVisibility(View.GONE);
            title.setText(R.string.start_trial_to_create_quiz);
        }
    }

    /**
     * Forwards to the private toggle, so the menu provider and any other caller flip the same
     * state.
     */
    public static void handleEditToggle(CustomQuizListFragment fragment, MenuItem menuItem) {
        fragment.toggleEditMode(menuItem);
    }

    private void toggleEditMode(@NonNull MenuItem menuItem) {
        Debug.v();

        String close = mContext.getString(R.string.close);
        String edit = mContext.getString(R.string.edit);

        CharSequence title = menuItem.getTitle();
        // A title of edit means the list is not in edit mode yet; any other title, including
        // close, switches edit mode off.
        if (Objects.equals(title, edit)) {
            menuItem.setTitle(close);

            mAdapter.setEditMode(true);
            mDeleteQuizzesButtonHolder.setVisibility(View.VISIBLE);
            // Bottom padding equal to navigation_bar_height is added only while the delete holder
            // is visible, and it is reset to zero when edit mode ends.
            mRecyclerView.setPaddingRelative(
                0,
                0,
                0,
                mContext.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height)
            );
        }
        else {
            menuItem.setTitle(edit);

            mAdapter.setEditMode(false);
            mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
            mRecyclerView.setPaddingRelative(0, 0, 0, 0);
        }
    }

    /**
     * A null list is stored but leaves every view as it was. A non-null list always shows the
     * create button and reaches the adapter after the visibility switch.
     */
    private void updateUserQuizAssets(ArrayList<NavigationItemAsset> userQuizAssets) {
        mNavigationUserQuizAssets = userQuizAssets;

        if (userQuizAssets != null) {
            mCreateQuizButton.setVisibility(View.VISIBLE);

            if (mNavigationUserQuizAssets.size() == 0) {
                showEmptyState();
            }
            else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyStateView.setVisibility(View.GONE);
            }

            mAdapter.setData(mNavigationUserQuizAssets);
        }
    }
}
