package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;

/**
 * Adapter class for the review page
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.FlashcardHolder> {

    /**
     * Flashcards shown in the list
     */
    private ArrayList<FlashcardAsset> mFlashcards = new ArrayList<>();

    private final LayoutInflater mLayoutInflater;

    private final Context mContext;

    private final NavigationItemAsset mNavigationItemAsset;

    /**
     * Constructor for {@link ReviewAdapter}
     *
     * @param context The initial {@link Context}
     */
    public ReviewAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void updateFlashcards(@NonNull ArrayList<FlashcardAsset> flashcards) {
        // The caller's list is kept by reference, and the same list is later passed on when a row
        // is opened.
        mFlashcards = flashcards;
        notifyDataSetChanged();
    }

    @Override
    public FlashcardHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new FlashcardHolder(mLayoutInflater.inflate(
                R.layout.simple_flashcard_row,
                parent,
                false));
    }

    @Override
    public void onBindViewHolder(FlashcardHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mFlashcards.size();
    }

    /**
     * A {@link RecyclerView.ViewHolder} created and returned by
     * {@link #onCreateViewHolder(ViewGroup, int)}. Has an associated creatable
     * methods to bind data as well as wire up any click listeners.
     */
    public class FlashcardHolder extends RecyclerView.ViewHolder {

        View flashcardRow;
        ContentSmartView question;
        ImageView correctIncorrect;

        /**
         * Constructor of {@link FlashcardHolder}
         *
         * @param view The initial view for recycling
         */
        public FlashcardHolder(View view) {
            super(view);

            // Assign Views.
            flashcardRow = view.findViewById(R.id.flashcard_row);
            question = view.findViewById(R.id.question);
            // Making the question view non-clickable lets taps reach the row's click listener
            // below.
            question.setClickable(false);
            correctIncorrect = view.findViewById(R.id.ic_correct_incorrect);
            // The icon starts hidden and is shown only in bind, once its drawable has been set.
            correctIncorrect.setVisibility(View.INVISIBLE);
        }

        /**
         * Binds data at the given position
         *
         * @param position The adapter position to bind
         */
        private void bind(int position) {
            Debug.v("Holder position %s", position);

            /**
             * 1 - Set the question
             */
            final FlashcardAsset flashcard = mFlashcards.get(position);

            String questionText;
            // These two question types need their text rebuilt through Utils, called with false.
            // Every other type shows the raw question text.
            switch (flashcard.getQuestionType()) {
                case "Highlight":
                    questionText = Utils.createHighlightQuestion(flashcard, false);
                    break;
                case "Cloze / Dropdown":
                    questionText = Utils.createClozeDropdownAnswers(mContext, flashcard, false);
                    break;
                default:
                    questionText = flashcard.getQuestion();
                    break;
            }
            question.setContent(flashcard, questionText);

            /**
             * 2 - Use the row position as its content description
             */
            flashcardRow.setContentDescription(String.valueOf(position));

            /**
             * 3 - Decide which icon to use depending on whether the last answer was correct
             */
            String description = "incorrect";
            int icon = R.drawable.ic_radio_incorrect;
            // Boolean.TRUE.equals is used because getCorrect() is a nullable Boolean, so null
            // shows the incorrect icon.
            if (Boolean.TRUE.equals(flashcard.getCorrect())) {
                description = "correct";
                icon = R.drawable.ic_radio_correct;
            }

            correctIncorrect.setImageDrawable(ContextCompat.getDrawable(mContext, icon));
            correctIncorrect.setContentDescription(description);
            correctIncorrect.setVisibility(View.VISIBLE);

            /**
             * 4. Open the flashcards at this position when the row is tapped.
             */
            flashcardRow.setOnClickListener(view -> {
                Debug.v();

                /**
                 * Initialize a new progress meter data model to be passed into the page fragment.
                 */
                ProgressMeterData nonStudyData = new ProgressMeterData(
                        mContext,
                        mFlashcards.size(),
                        0,
                        0,
                        0,
                        false,
                        FlashcardStatus.getInstance(mContext).unanswered);
                nonStudyData.setIndex(position);

                // The cast requires an Activity context. The full list is passed so that paging
                // can continue from the tapped card.
                FragmentFactory.setFragment((Activity) mContext,
                        new NavigationItemAsset(mContext, mNavigationItemAsset),
                        mFlashcards,
                        nonStudyData);
            });

        }
    }
}
