package com.qualadex.android.fragment;

import android.os.Bundle;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * The base fragment used by the flash card fragment implementations.
 */
public abstract class SuperFlashcardFragment extends BaseFragment {

    protected static final String KEY_FLASHCARD = "key_flashcard";
    protected static final String KEY_CATEGORY = "key_category";

    protected CategoryAsset mCategoryAsset;
    protected FlashcardAsset mFlashcardAsset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        final Bundle args = getArguments();
        if (args != null) {
            mFlashcardAsset = args.getParcelable(KEY_FLASHCARD);
            mCategoryAsset = args.getParcelable(KEY_CATEGORY);
        }

        Debug.v("Flashcard asset: %s", mFlashcardAsset);
        Debug.v("Category asset: %s", mCategoryAsset);
    }

    public abstract void onCategoryUpdated();

    public abstract void onFlashcardUpdated();

    /**
     * Requires mView to be inflated, and the layout must contain all three tag buttons.
     */
    public void renderTagButtons() {
        Debug.v();

        mView.findViewById(R.id.btn_green).setOnClickListener(this);
        mView.findViewById(R.id.btn_yellow).setOnClickListener(this);
        mView.findViewById(R.id.btn_red).setOnClickListener(this);
    }

    /**
     * Meant to be called to update the category for the fragment.
     *
     * @param category The category to render.
     */
    public void setCategory(CategoryAsset category) {
        // Logs the previous category before replacing it. Subclasses then refresh through
        // onCategoryUpdated.
        Debug.v("Updating category: %s", mCategoryAsset);
        mCategoryAsset = category;
        onCategoryUpdated();
    }

    /**
     * Meant to be called to update the flashcard for the fragment.
     *
     * @param flashcardAsset The flashcard to render.
     */
    public void setQuestion(FlashcardAsset flashcardAsset) {
        // Logs the previous flashcard, then replaces it and notifies the subclass.
        Debug.v("Updating flashcard: %s", mFlashcardAsset);
        mFlashcardAsset = flashcardAsset;
        onFlashcardUpdated();
    }
}
