/*
 * Drives the loaders, view models, activities and navigation that the study, quiz and review
 * screens use, against the sample content the backend serves. setUp signs up a new user, syncs the
 * content and downloads that user's states, so the free order's receipt is in place before any
 * test runs. Tests then save answers or states with AssetHelper and read them back through the
 * same paths the screens take. Activities are built with Robolectric, and a plain host activity
 * captures started intents instead of launching them; the main looper is idled wherever work is
 * posted to it.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.LearningModuleActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.fragment.FlashcardBackFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.jobs.JobScreens;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewmodel.CustomQuizReviewViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetsViewModel;

import java.util.ArrayList;

import kotlinx.coroutines.Dispatchers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the study, quiz and review screens read from the data layer, for a new user of the sample
 * content (stubs/backend/content.json: category 11 free with its children 15 and 13, quiz category 21 free,
 * quiz grouping 702, navigation items 131 "Foundations" and 134 "Question of the day").
 */
@RunWith(AppRunner.class)
public class StudyQueriesTest {

    /**
     * Gives each test a backend to sign up and sync from; setUp depends on it.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(mContext, "Ada", "ada@mail.example");
        // The user's states, as the splash screen downloads them: the free order's receipt.
        SyncUtils.downloadStatesNetworkRequest(mContext, AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)));
    }

    /**
     * Loads the card in the given category and saves one answer for it: red status, the
     * correctness flag, the chosen answer id and a time of 7 seconds, which the quiz review test
     * reads back.
     */
    private void answer(int flashcardId, int categoryId, int answerId, boolean correct) {
        FlashcardAsset flashcard = AssetHelper.loadFlashcard(mContext, flashcardId, categoryId, true, false, false, false);
        AssetHelper.updateFlashcardState(mContext, flashcard, FlashcardStatus.getInstance(mContext).red, correct, new int[]{answerId}, null, 7);
    }

    /**
     * Builds a navigation item in memory with only a destination, id and resource id, the fields
     * that view models and FragmentFactory read here.
     */
    private static NavigationItemAsset destination(String destination, int id, int resourceId) {
        NavigationItemAsset navigationItem = new NavigationItemAsset();
        navigationItem.setNavigationDestination(destination);
        navigationItem.setId(id);
        navigationItem.setResourceId(resourceId);
        return navigationItem;
    }

    /**
     * Runs setFragment on a plain host activity and returns the intent it started, or null if it
     * opened no other screen.
     */
    private Intent started(NavigationItemAsset navigationItem) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.setFragment(host, navigationItem);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void unansweredSessionLeavesAnsweredCards() {
        int unanswered = FlashcardStatus.getInstance(mContext).unanswered;
        // Counts category 15's unanswered cards before one of them is answered.
        int before = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(mContext, null, 15, unanswered, true).size();
        answer(1001, 15, 10010, true);
        ArrayList<FlashcardAsset> after = AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(mContext, null, 15, unanswered, true);
        // Exactly one card fewer, and card 1001 is no longer in the list.
        assertEquals(before - 1, after.size());
        for (FlashcardAsset flashcard : after) {
            assertTrue(flashcard.getId() != 1001);
        }
    }

    @Test
    public void questionOfTheDayFlipsToItsBack() {
        // Navigation item 134 starts a pager, which is then built from that intent.
        Intent intent = started(AssetHelper.loadNavigationItem(mContext, 134));
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Idling lets the pager add its fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        QuestionContainerFragment question = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuestionContainerFragment) {
                question = (QuestionContainerFragment) fragment;
            }
        }
        assertNotNull(question);
        // Flipping replaces the child in R.id.container; the idle lets that transaction run before
        // the check.
        question.flip();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(question.getChildFragmentManager().findFragmentById(R.id.container) instanceof FlashcardBackFragment);
    }

    @Test
    public void quizReviewReadsTheSavedAnswer() {
        // Its right answer chosen.
        answer(1051, 21, 10510, true);
        // Loads quiz category 21's cards the way the review screen does, through the
        // internal_quiz_review destination with resource 21.
        FlashcardAssetsViewModel review = new FlashcardAssetsViewModel();
        review.setArguments(destination("internal_quiz_review", 0, 21));
        for (FlashcardAsset flashcard : review.doWork(mContext)) {
            if (flashcard.getId() == 1051) {
                assertEquals(Boolean.TRUE, flashcard.getCorrect());
                assertEquals(7, flashcard.getTimeInSeconds());
                // The opened row: its answer reads right.
                assertTrue(Utils.isAnsweredCorrectly(mContext, flashcard));
                // Returns once card 1051 is found; the error below fires only if the review list
                // lacks it.
                return;
            }
        }
        throw new AssertionError("1051 not in the review");
    }

    @Test
    public void customQuizAnswersAreFoundByItsReview() {
        // A quiz over cards 1001 and 1014; the first loaded card is answered right, and correct
        // turns false after it, so the other is answered wrong.
        int quizId = UserHelper.createUserQuiz(mContext, "Mine", new int[]{1001, 1014}, true).getId();
        boolean correct = true;
        // Each card as the quiz's pager loads it, then answered: one right, one wrong.
        for (FlashcardAsset card : AssetHelper.loadUserQuizWithFlashcards(mContext, quizId, false).getFlashcardAssets()) {
            // The unconfined dispatcher runs the load without switching threads; idling the main
            // looper then delivers the value to getData.
            FlashcardAssetViewModel viewModel = new FlashcardAssetViewModel(Dispatchers.getUnconfined());
            viewModel.loadData(mContext, card.getId(), card.getCategoryId(), "internal_user_quiz_item_quiz_style", true, true);
            shadowOf(Looper.getMainLooper()).idle();
            FlashcardAsset loaded = viewModel.getData().getValue();
            // No status and no chosen answers are passed; only the correctness flag and the time
            // are saved.
            AssetHelper.updateFlashcardState(mContext, loaded, null, correct, new int[0], null, 5);
            correct = false;
        }
        CustomQuizReviewViewModel review = new CustomQuizReviewViewModel();
        review.setArguments(destination("internal_custom_quiz_review", quizId, 0));
        // One right and one wrong answer make both totals 1.
        CustomQuizReviewViewModel.Data data = review.doWork(mContext);
        assertEquals(1, data.categoryInfoHolder.allCorrectTotal);
        assertEquals(1, data.categoryInfoHolder.allIncorrectTotal);
    }

    @Test
    public void customQuizAnswerKeepsItsStreakUntilTheQuizIsDeleted() {
        UserQuizAsset quiz = UserHelper.createUserQuiz(mContext, "Mine", new int[]{1001, 1014}, true);
        // Opens the quiz's pager by quiz id and category, named after the quiz.
        NavigationItemAsset navigationItem = destination("internal_user_quiz_item_quiz_style", quiz.getId(), quiz.getCategoryId());
        navigationItem.setName("Mine");
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, started(navigationItem)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first card answered right, as its pager page reports it (QuestionContainerFragment.flip).
        FlashcardAsset card = AssetHelper.loadUserQuizWithFlashcards(mContext, quiz.getId(), false).getFlashcardAssets().get(0);
        // Selecting exactly the correct answers makes the card read as answered right when its
        // flip is reported.
        for (AnswerAsset answer : card.getAnswers()) {
            answer.setSelected(answer.getCorrect());
        }
        CategoryAsset category = new CategoryAsset();
        category.setId(quiz.getCategoryId());
        // flashcardFlip saves the quiz category's state, so its longest streak becomes 1.
        activity.flashcardFlip(0, card, category);
        assertEquals(1, AssetHelper.loadCategoryState(mContext, quiz.getCategoryId()).getLongestStreak());

        UserHelper.deleteUserQuiz(mContext, quiz.getId());
        // Deleting the quiz also removes its category state, so loading it gives null.
        assertNull(AssetHelper.loadCategoryState(mContext, quiz.getCategoryId()));
    }

    @Test
    public void caseStudyGroupingReadsItsState() {
        // The first grouping loaded for 4 reads state 1 before any of its topics is viewed.
        GroupingAsset notStarted = AssetHelper.loadGroupings(mContext, 4).get(0);
        assertEquals(1, notStarted.getState());
        // Its middle and end topics viewed, as the topic screens save them (TopicFragment).
        for (int topicId : new int[]{205, 206}) {
            TopicState topicState = new TopicState();
            topicState.setMobileCreatedAt(System.currentTimeMillis());
            topicState.setTopicId(topicId);
            topicState.setStatus("viewed");
            AssetHelper.saveState(mContext, topicState);
        }
        GroupingAsset completed = AssetHelper.loadGroupings(mContext, 4).get(0);
        // With topics 205 and 206 viewed, the same grouping reads state 4.
        assertEquals(4, completed.getState());
        // A changed state is a changed row, so the list's view model posts the reload.
        assertNotEquals(notStarted, completed);
    }

    @Test
    public void shownModuleItemsCompleteTheModuleUntilReset() {
        // Each item of module 601 shown, as LearningModuleActivity saves it: the topic of section 611
        // and the two questions of the grouping in section 612.
        for (int assetAssociationId : new int[]{621, 629, 630}) {
            // The false flag marks each association as shown; passing true for 621 further down
            // takes that back.
            AssetHelper.saveAssetAssociationState(mContext, assetAssociationId, false);
        }
        LearningModuleAsset shown = AssetHelper.loadLearningModuleAssetForCards(mContext, 601);
        // All three items count, and all three are viewed.
        assertEquals(3, shown.getTotalItems());
        assertEquals(3, shown.getViewedItems());
        AssetHelper.saveAssetAssociationState(mContext, 621, true);
        // After 621 is reset, two of the three remain viewed.
        assertEquals(2, AssetHelper.loadLearningModuleAssetForCards(mContext, 601).getViewedItems());
    }

    @Test
    public void nextFromAGroupingsLastItemEntersTheGroupingAfterIt() throws Exception {
        // Section 611 of module 601 lists, after its topic, the groupings "Reading" (706: topic 201) and
        // "Case Studies" (703: topics 204 to 206), written as the sync writes associations.
        for (int[] grouping : new int[][]{{651, 706, 2}, {652, 703, 3}}) {
            // Each row is {association id, grouping id, order}; the JSON links section 611 to that
            // grouping as a card at that order, and its insert operations are applied as one
            // batch.
            AssetAssociation association = AssetFactory.createAssetFromResponse(AssetAssociation.class, "{\"id\":" + grouping[0]
                    + ",\"asset_a_type\":\"ModuleSection\",\"asset_a_id\":611,\"asset_b_type\":\"Grouping\",\"asset_b_id\":"
                    + grouping[1] + ",\"display_type\":\"card\",\"order\":" + grouping[2] + "}");
            mContext.getContentResolver().applyBatch(DatabaseContract.CONTENT_AUTHORITY, association.createInsertDatabaseOperations());
        }
        // Navigation item 167 starts the learning module screen, which is built from that intent.
        LearningModuleActivity activity = Robolectric.buildActivity(LearningModuleActivity.class,
                started(AssetHelper.loadNavigationItem(mContext, 167))).setup().get();
        // Start, then Next past the section intro, its topic and the one topic of "Reading".
        for (int tap = 0; tap < 4; tap++) {
            // Settling before each tap lets the previous screen's work finish; four taps move past
            // the start and three items.
            JobScreens.settle();
            activity.findViewById(R.id.button_action_secondary).performClick();
        }
        // A final settle lets the fourth tap's screen appear before it is read.
        JobScreens.settle();
        // The first topic of "Case Studies" is shown.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof TopicFragment);
        ContentSmartView title = shown.getView().findViewById(R.id.title);
        // If the title view is missing, the expression gives null, so the assert fails with a
        // message instead of a NullPointerException.
        assertEquals("Sample Case Study", title == null ? null : title.getText());
    }

    @Test
    public void freeQuizGroupingIsOpenAndNotStarted() {
        ArrayList<GroupingAsset> groupings = AssetHelper.loadGroupings(mContext, 2);
        // Only one grouping is loaded for 2, and it is a quiz grouping.
        assertEquals(1, groupings.size());
        QuizGroupingAsset practiceExam = (QuizGroupingAsset) groupings.get(0);
        // Free because setUp downloaded the free order's receipt.
        assertTrue(practiceExam.isPurchaseOrderFree(mContext));
        // The list's row and tap read the questions and state that loadGroupings gives.
        assertEquals(1, practiceExam.getState());
    }

    @Test
    public void singleItemDestinationsCountTheirItem() {
        // Each of these items points to a single item, so its purchased count must be 1.
        for (int navigationItemId : new int[]{131, 134, 160, 168}) {
            NavigationItemAsset navigationItem = AssetHelper.loadNavigationItem(mContext, navigationItemId);
            AssetHelper.setNavItemCounts(mContext, navigationItem);
            assertEquals(1, navigationItem.getPurchasedAssetsCount());
        }
    }

    @Test
    public void upgradeScreenShowsTheHeldOrderFirst() {
        // For the Tiered Pricing type, Free, the order the user holds, must come before Premium.
        ArrayList<PurchaseOrderAsset> orders = AssetHelper.loadPurchaseOrdersUpgradeScreen(mContext.getContentResolver(), "Tiered Pricing");
        assertEquals("Free", orders.get(0).getName());
        assertEquals("Premium", orders.get(1).getName());
    }

    @Test
    public void freeLeafCategoryOpensItsQuestions() {
        // The child category's one card answered: only the start category's own cards are left.
        answer(1014, 13, 10140, true);
        // Navigation item 131 must still start a pager with extras after the child category's card
        // is answered.
        Intent intent = started(AssetHelper.loadNavigationItem(mContext, 131));
        assertNotNull(intent);
        assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getExtras() == null);
    }

    @Test
    public void cardAnsweredBeforeOpensFresh() throws InterruptedException {
        // Saves an answer first, so the card is opened again with a stored state.
        answer(1001, 15, 10010, true);
        // Opened again, as a recent search opens a card (RecentSearchesAdapter).
        NavigationItemAsset navigationItem = destination("flashcard", 0, 1001);
        // The category id extra picks category 15's copy of card 1001.
        navigationItem.getExtraBundle().putInt(FlashcardAsset.EXTRA_FLASHCARD_CATEGORY_ID, 15);
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, started(navigationItem)).setup().get();
        // Ten rounds of idling and sleeping, one second in all, give work off the main thread time
        // to finish and post back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // No answer chosen: its Submit waits for one.
        assertFalse(activity.findViewById(R.id.lbl_flip).isEnabled());
    }

    @Test
    public void resumeIsTheStudiedCategory() {
        // A Foundations: Basics card answered in its pager, which then saves its parent Foundations' state too.
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class,
                started(AssetHelper.loadNavigationItem(mContext, 131))).setup().get();
        // Card 1001 of category 15, flipped in the pager that item 131 opened, saves category 15
        // and its parent, which the resume data then reads.
        FlashcardAsset card = AssetHelper.loadFlashcard(mContext, 1001, 15, true, false, false, false);
        activity.flashcardFlip(0, card, AssetHelper.loadCategory(mContext, 15, false, false));
        AppWidgetResumeHelper.ResumeData resume = AppWidgetResumeHelper.getResumeData(mContext);
        assertEquals("Foundations > Foundations: Basics", resume.title);
        assertEquals(13, resume.total);
    }

    @Test
    public void quizResumeOpensTheQuizList() {
        // Practice Quiz 1 in progress, as its pager saves it.
        AssetHelper.updateCategoryState(mContext, AssetHelper.loadCategory(mContext, 21, false, false),
                CategoryStatus.getInstance(mContext).inProgress, 0, 1);
        // An in-progress quiz category resumes through the quiz_categories destination rather than
        // opening a pager directly.
        assertEquals("quiz_categories", AppWidgetResumeHelper.getResumeData(mContext).categoryAsset.getNavigationDestination());
    }

    @Test
    public void quizResumeLinkStartsTheQuiz() {
        // The resume widget's link to Practice Quiz 1 (AppWidgetResumeUpdateService), opened as HomeWidgetActivity opens it.
        NavigationItemAsset widgetItem = destination("quiz_categories", 0, 21);
        // The category asset goes in the extra bundle under KEY_EXTRA_BUNDLE_ASSET, alongside
        // destination and resource id.
        widgetItem.getExtraBundle().putParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET, AssetHelper.loadCategory(mContext, 21, false, false));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The item goes through a deeplink URI and back, so the assert shows the round trip keeps
        // what is needed to start the pager.
        FragmentFactory.startDeeplinkNavigationItem(host, Utils.getNavigationItemAssetFromUri(mContext, Utils.createDeeplinkUri(widgetItem)));
        assertEquals(ViewPagerActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarkTappedInTheBookmarksListIsRemoved() {
        // Bookmarks topic 201 so the Bookmarks list has exactly one row.
        AssetHelper.updateBookmarkState(mContext, AssetHelper.loadTopicAsset(mContext, 201), null, null, null, false);
        // Its row in the Bookmarks list (SearchViewModel, SearchResultsFragmentAdapter), its bookmark tapped once.
        TopicAsset row = (TopicAsset) AssetHelper.loadBookmarkedAssets(mContext, null).get(0);
        View bookmark = new View(mContext);
        // renderTopicBookmark sets up the bookmark view for the row, and the click below toggles
        // the bookmark off.
        UiHelper.renderTopicBookmark(mContext, bookmark, new View(mContext), row, destination("bookmarks", 168, 0));
        bookmark.performClick();
        // After a single tap the list is empty.
        assertTrue(AssetHelper.loadBookmarkedAssets(mContext, null).isEmpty());
    }
}
