/*
 * A list row for a quiz grouping that shows its name, a status summary, and a lock when the quiz
 * isn't accessible. bindAsset tallies results from the grouping's flashcards and maps the grouping
 * state to a CategoryStatus value. It hands both to QuizUtils to build the status text. Unlocked
 * rows open the grouping on tap, and locked rows show the upgrade screen.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;

public class QuizListItem extends BaseViewHolder {
    private final ImageView mLock;
    private final TextView mCategoryStatus;
    private final TextView mCategoryTitle;
    private final ProgressMeter mProgressBar;

    public QuizListItem(@NonNull Context context, @NonNull ViewGroup container) {
        this(LayoutInflater.from(context).inflate(R.layout.category_row, container, false));
    }

    private QuizListItem(@NonNull View view) {
        super(view);
        Debug.v();

        mCategoryTitle = view.findViewById(R.id.category);
        mCategoryStatus = view.findViewById(R.id.status);
        mLock = view.findViewById(R.id.btn_lock);
        mProgressBar = view.findViewById(R.id.bar);

        // The progress meter is hidden once here and is never shown by this holder.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public <T> void bindAsset(@NonNull final Context context, @NonNull T asset) {
        Debug.v();

        final QuizGroupingAsset groupingAsset = (QuizGroupingAsset) asset;
        // The flashcard list must be non-null, since the loop below iterates it directly.
        final ArrayList<FlashcardAsset> flashcardAssets = groupingAsset.getFlashcardAssets();

        // Calculate stats
        int categoryNumber = 0;
        int correct = 0;
        long timeInSeconds = 0;
        // Example: three flashcards with results true, false and null give correct 1 and
        // categoryNumber 2 out of size 3, while the time is summed over all three, including the
        // one without a result.
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            Boolean isCorrect = flashcardAsset.getCorrect();
            // Count only questions with a result
            if (isCorrect != null) {
                // Unboxing is only safe here because null was excluded on the line above.
                if (isCorrect) {
                    correct++;
                }
                categoryNumber++;
            }
            timeInSeconds += flashcardAsset.getTimeInSeconds();
        }

        Debug.v("categoryNumber: %d", categoryNumber);
        Debug.v("state: %d", groupingAsset.getState());

        // Map the grouping state to a category status
        int status = CategoryStatus.getInstance(context).notStarted;
        // States 0 and 1 map to not started, 2 to in progress and 4 to completed; any other value
        // keeps the not-started default set above.
        switch (groupingAsset.getState()) {
            case 0:
            case 1:
                status = CategoryStatus.getInstance(context).notStarted;
                break;
            case 2:
                status = CategoryStatus.getInstance(context).inProgress;
                break;
            case 4:
                status = CategoryStatus.getInstance(context).completed;
                break;
        }

        // Assign variables
        final String categoryTitle = groupingAsset.getName();
        // Passes the counts with results, the total count, the correct count and the summed
        // seconds to QuizUtils, which builds the text according to the status.
        final String categoryStatus = QuizUtils.getQuizStatusText(context
                , status
                , categoryNumber
                , flashcardAssets.size()
                , correct
                , timeInSeconds);

        // The same access rule as the case study rows: free purchase order or premium purchase.
        final boolean unlocked = groupingAsset.isPurchaseOrderFree(context) || groupingAsset.isPurchaseOrderPremiumPurchased();

        // Assign views
        itemView.setContentDescription(categoryTitle);
        mCategoryTitle.setText(categoryTitle);
        // Content descriptions on the row and on the title let screen readers announce the quiz
        // name.
        mCategoryTitle.setContentDescription(categoryTitle);
        mCategoryStatus.setText(categoryStatus);
        // The lock icon is the only visible sign of the locked state, and GONE removes it from the
        // layout when the quiz is unlocked.
        mLock.setVisibility(unlocked ? View.GONE : View.VISIBLE);

        // Set listener on view
        itemView.setOnClickListener(v -> {
            // The flag was captured at bind time, so access gained later only takes effect after
            // the row is bound again.
            if (unlocked) {
                // User has access, so open the quiz
                Utils.openGrouping(context, groupingAsset);
            } else {
                // User needs to subscribe.
                FragmentFactory.showUpgradeScreen(context, null, null);
            }
        });
    }
}
