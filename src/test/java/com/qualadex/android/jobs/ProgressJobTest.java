/*
 * Covers progress figures and the question pager's asset tray. The first test answers three
 * Foundations questions through the pager as a question's front would. It then reads the Progress
 * screen's figures from CategoriesViewModel. The second swipes to question 1001, then far away and
 * back, checking that its tray shows one topic each time. A watchdog stops a return swipe that
 * never ends. Helpers swipe page by page, count fragments in nested managers, and stand in for the
 * submit steps of a question.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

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

    /**
     * Applied around every test, setUp included.
     */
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
        // A new user's correct plus incorrect total starts at 0.
        assertEquals(0, progress().allCorrectTotal + progress().allIncorrectTotal);

        // the "One question" navigation item opens a question of "Foundations: Basics" in the pager
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Navigation item 133 opens one question of "Foundations: Basics" in the pager.
        FragmentFactory.setFragment(host, AssetHelper.loadNavigationItem(context, 133));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Lets the pager build its first page before answers are flipped into it.
        shadowOf(Looper.getMainLooper()).idle();
        // Category 15 gives both the id for loading cards and the category passed to
        // flashcardFlip.
        CategoryAsset category = AssetHelper.loadCategory(context, 15, false, true);
        // Right, right, wrong: the run of right answers reaches 2 before the wrong one ends it, so
        // the longest streak is 2.
        answer(pager, category, 0, 1001, true);
        answer(pager, category, 1, 1002, true);
        answer(pager, category, 2, 1003, false);

        CategoryInfoHolder figures = progress();
        assertEquals(2, figures.allCorrectTotal);
        // 2 correct plus 1 incorrect gives 3 answered.
        assertEquals(3, figures.allCorrectTotal + figures.allIncorrectTotal);
        assertEquals(2, AssetHelper.getLongestStreak(context, null));
    }

    @Test
    public void assetTrayComesBackAfterSwipingFarAway() throws Exception {
        // the user's receipts (the free order's), as the splash screen downloads them: "Foundations" opens its questions
        SyncUtils.downloadStatesNetworkRequest(context, AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));
        ViewPagerActivity pager = JobScreens.<ViewPagerActivity>open(AssetHelper.loadNavigationItem(context, 131)).get();
        ViewPager2 pages = pager.findViewById(R.id.view_pager);
        // The unchecked cast relies on the pager's adapter holding FlashcardAssets.
        List<FlashcardAsset> questions = ((BasePagerAdapter<FlashcardAsset>) pages.getAdapter()).getAssets();
        // question 1001 has an asset tray: its "Reading" tab shows topic 201
        int tray = IntStream.range(0, questions.size()).filter(i -> questions.get(i).getId() == 1001).findFirst().getAsInt();
        swipe(pages, tray);
        JobScreens.settle();
        // The count includes child fragments, where the tray's TopicFragment lives.
        assertEquals(1, count(pager.getSupportFragmentManager().getFragments(), TopicFragment.class));

        // far enough away that the pager rebuilds the question's page from its saved state on the way back
        swipe(pages, tray < questions.size() / 2 ? questions.size() - 1 : 0);
        // The way back runs under the watchdog, so a swipe that never finishes fails after 15 s.
        withinSeconds(15, () -> swipe(pages, tray));
        JobScreens.settle();
        assertEquals(1, count(pager.getSupportFragmentManager().getFragments(), TopicFragment.class));
    }

    /** Swipes the pager page by page to that question. */
    private static void swipe(ViewPager2 pages, int index) {
        // One page at a time with no smooth scroll, idling after each step, so every page between
        // is created and dropped as a real swipe would.
        while (pages.getCurrentItem() != index) {
            pages.setCurrentItem(pages.getCurrentItem() + (pages.getCurrentItem() < index ? 1 : -1), false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many fragments of that type the fragments and their children hold. */
    private static int count(List<Fragment> fragments, Class<? extends Fragment> type) {
        // Counts a fragment of the type and, by recursion, every match in its child fragment
        // manager.
        int count = 0;
        for (Fragment fragment : fragments) {
            count += (type.isInstance(fragment) ? 1 : 0) + count(fragment.getChildFragmentManager().getFragments(), type);
        }
        return count;
    }

    /**
     * Runs the step on this (the main) thread and fails if it is still running after that time. Robolectric's timeout
     * only interrupts the thread, which a loop never checks, so the step is stopped; a loop that allocates on fills the
     * heap within seconds, so memory is kept aside to stop it with.
     */
    @SuppressWarnings("deprecation")
    private static void withinSeconds(int seconds, Runnable step) throws InterruptedException {
        // The step's thread is captured here so the watchdog can stop it.
        Thread main = Thread.currentThread();
        CountDownLatch done = new CountDownLatch(1);
        // 256 << 20 is 268,435,456 bytes, 256 MiB, held until a timeout needs it freed.
        AtomicReference<byte[]> reserve = new AtomicReference<>(new byte[256 << 20]);
        Thread watchdog = new Thread(() -> {
            try {
                // await returns false only when the time runs out before countDown.
                if (!done.await(seconds, TimeUnit.SECONDS)) {
                    // Freeing the reserve first leaves memory for the stopped thread to unwind
                    // with.
                    reserve.set(null);
                    main.stop();
                }
            } catch (InterruptedException e) {
                // nothing to stop
            }
        });
        watchdog.start();
        try {
            step.run();
        } catch (ThreadDeath stopped) {
            fail("still running after " + seconds + " s");
        } finally {
            // countDown runs in finally, so the watchdog ends early whether the step finishes,
            // throws or is stopped.
            done.countDown();
        }
        // Joining ensures the watchdog has ended before the test goes on.
        watchdog.join();
    }

    /**
     * What a question's front does on submit (FlashcardFrontFragment.updateFlashcardStats) and its container
     * then tells the pager (QuestionContainerFragment.flip).
     */
    private void answer(ViewPagerActivity pager, CategoryAsset category, int index, int flashcardId, boolean right) {
        // Loaded fresh, with the same flags as a question's front uses, so its answers can be
        // selected.
        FlashcardAsset card = AssetHelper.loadFlashcard(context, flashcardId, category.getId(), true, false, false, false);
        for (AnswerAsset answer : card.getAnswers()) {
            // For a right answer only the correct answers are selected; for a wrong one only the
            // incorrect ones.
            answer.setSelected(answer.getCorrect() == right);
        }
        // Correctness is worked out from the selection, the way the front does, not taken from the
        // right flag.
        AssetHelper.updateFlashcardState(context, card, null, Utils.isAnsweredCorrectly(context, card),
                Utils.createSelectedAnswersIds(card.getAnswers()), null, 10);
        // Tells the pager the card at that index was answered, as the question's container does
        // after submit.
        pager.flashcardFlip(index, card, category);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The figures of the "Progress" navigation item's screen (ProgressFragment's categories). */
    private CategoryInfoHolder progress() {
        CategoriesViewModel viewModel = new CategoriesViewModel(Dispatchers.getUnconfined());
        // The three table names pick the categories the Progress screen reads; idling then
        // delivers the value to getData().
        viewModel.loadData(context, AssetHelper.loadNavigationItem(context, 104), false,
                "flashcard_categories", "flashcards", "flashcard_quickstart");
        shadowOf(Looper.getMainLooper()).idle();
        return viewModel.getData().getValue();
    }
}
