package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import kotlinx.coroutines.Dispatchers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Questions of "Foundations" answered in the question pager, two right and then one wrong; the progress
 * screen's figures follow: 2 correct of 3 answered, and a longest streak of 2.
 */
@RunWith(AppRunner.class)
public class ProgressJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Pat", "pat@mail.example");
    }

    @Test
    public void answersChangeCorrectTotalAndStreak() throws Exception {
        assertEquals(0, progress().allCorrectTotal + progress().allIncorrectTotal);

        // the "One question" navigation item opens a question of "Foundations: Basics" in the pager
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.setFragment(host, AssetHelper.loadNavigationItem(context, 133));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CategoryAsset category = AssetHelper.loadCategory(context, 15, false, true);
        answer(pager, category, 0, 1001, true);
        answer(pager, category, 1, 1002, true);
        answer(pager, category, 2, 1003, false);

        CategoryInfoHolder figures = progress();
        assertEquals(2, figures.allCorrectTotal);
        assertEquals(3, figures.allCorrectTotal + figures.allIncorrectTotal);
        assertEquals(2, AssetHelper.getLongestStreak(context, null));
    }

    /**
     * What a question's front does on submit (FlashcardFrontFragment.updateFlashcardStats) and its container
     * then tells the pager (QuestionContainerFragment.flip).
     */
    private void answer(ViewPagerActivity pager, CategoryAsset category, int index, int flashcardId, boolean right) {
        FlashcardAsset card = AssetHelper.loadFlashcard(context, flashcardId, category.getId(), true, false, false, false);
        for (AnswerAsset answer : card.getAnswers()) {
            answer.setSelected(answer.getCorrect() == right);
        }
        AssetHelper.updateFlashcardState(context, card, null, Utils.isAnsweredCorrectly(context, card),
                Utils.createSelectedAnswersIds(card.getAnswers()), null, 10);
        pager.flashcardFlip(index, card, category);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The figures of the "Progress" navigation item's screen (ProgressFragment's categories). */
    private CategoryInfoHolder progress() {
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 104), false,
                "flashcard_categories", "flashcards", "flashcard_quickstart");
        shadowOf(Looper.getMainLooper()).idle();
        return viewModel.getData().getValue();
    }
}
