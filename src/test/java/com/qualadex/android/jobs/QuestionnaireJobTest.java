/*
 * Drives the questionnaire activity end to end under Robolectric. Each test builds the activity
 * from the intent that the app's own navigation call starts from a bare host activity. It then
 * steps through the questions by calling the activity's next and previous callbacks, polling the
 * fragment container after each call until the expected step is shown. The backend rule and the
 * sign-up in setUp give every test a freshly synced user, and that user's stored classification
 * and purchase receipts are the outcomes checked. The await helper is the only synchronisation
 * point, so every call that changes the step must be followed by an await before the next call.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuestionnaireHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.BaseQuestionnaireActivity;
import com.qualadex.android.fragment.QuestionnaireDatePickerFragment;
import com.qualadex.android.fragment.QuestionnaireQuestionMCFragment;
import com.qualadex.android.fragment.QuestionnaireSummaryFragment;
import com.qualadex.android.fragment.QuestionnaireWelcomeFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The questionnaires, answered through their activities as the fragments answer them. The onboarding
 * answers set the user's classification, which picks its bottom navigation group; the add-on questionnaire
 * grants the add-on (order 5 of the sample content) only on the accepting answer.
 */
@RunWith(AppRunner.class)
public class QuestionnaireJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Set anew in setUp and shared by every helper below; all reads and writes go through its
     * content resolver or the asset helpers.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts from a newly signed-up, synced user with no classification yet, which
        // is the state the onboarding questionnaire lookup expects.
        SampleUser.signUpAndSync(context, "Quinn", "quinn@mail.example");
    }

    @Test
    public void onboardingAnswersClassifyTheUserAndPickTheirNavigation() throws Exception {
        // a navigation group for the classification (the sample content has only the generic one)
        insert(DatabaseContract.NavigationGroups.CONTENT_URI, "id", 10, "name", "dashboard_nav_professional");
        // The item belongs to group 10, so after classification the navigation key set can be
        // compared against exactly this id.
        insert(DatabaseContract.NavigationItems.CONTENT_URI, "id", 901, "name", "Pro", "navigation_destination", "progress",
                "navigation_group_id", 10, "sort_order", 1);
        // This join row ties item 901 to purchase order 1; together with the group row it is what
        // the final navigation assertion rests on.
        insert(DatabaseContract.PurchaseOrdersNavigationItems.CONTENT_URI, "purchase_order_id", 1, "navigation_item_id", 901);

        // as the splash screen does for a user without classification
        NavigationItemAsset item = QuestionnaireHelper.getQuestionnaireNavigationItem(context, user());
        // Checked before use, so a missing questionnaire fails here rather than somewhere inside
        // the navigation call.
        assertNotNull(item);
        BaseQuestionnaireActivity activity = start(host -> FragmentFactory.setFragment(host, item));
        // the welcome screen shows once the questionnaire has loaded; its button starts the first question
        await(activity, shown -> shown instanceof QuestionnaireWelcomeFragment);
        // The no-argument call leaves the welcome screen; the answer steps that follow pass the
        // answer string instead.
        activity.onStartNextQuestion();
        await(activity, shown -> shown instanceof QuestionnaireDatePickerFragment);
        // The date is passed in yyyy-MM-dd form; the second test reads the same value back from
        // the picker.
        activity.onStartNextQuestion("2027-06-01");
        await(activity, shown -> shown instanceof QuestionnaireQuestionMCFragment);
        // The answer "Professional" is what the assertions below expect to see stored as
        // classification "professional" with id 2.
        activity.onStartNextQuestion("Professional");
        await(activity, shown -> shown instanceof QuestionnaireSummaryFragment);

        // Each user() call loads the row again, so these assertions check what the questionnaire
        // wrote to the database, not a cached object.
        assertEquals("professional", user().getClassification());
        assertEquals(2, user().getClassificationId());
        // The keys are navigation item ids in the view model's order. A list of exactly [901]
        // means only the professional group's item is shown and none from the generic group.
        assertEquals(List.of(901), List.copyOf(new BottomNavigationViewModel().doWork(context).keySet()));
    }

    @Test
    public void goingBackToTheDateQuestionShowsTheDateChosen() throws Exception {
        NavigationItemAsset item = QuestionnaireHelper.getQuestionnaireNavigationItem(context, user());
        BaseQuestionnaireActivity activity = start(host -> FragmentFactory.setFragment(host, item));
        await(activity, shown -> shown instanceof QuestionnaireWelcomeFragment);
        activity.onStartNextQuestion();
        // Kept so that the wait after the step back can tell a newly made picker from this one,
        // which could still be the fragment found before the replacement commits.
        Fragment answered = await(activity, shown -> shown instanceof QuestionnaireDatePickerFragment);
        activity.onStartNextQuestion("2027-06-01");
        await(activity, shown -> shown instanceof QuestionnaireQuestionMCFragment);

        activity.onStartPreviousQuestion(false);
        // the date picker made for the step back, not the one that was answered
        Fragment back = await(activity, shown -> shown instanceof QuestionnaireDatePickerFragment && shown != answered);
        DatePicker picker = back.requireView().findViewById(R.id.date_picker);
        // DatePicker months are zero-based, so "2027-06-01" comes back as year 2027, month 5, day
        // 1.
        assertEquals(List.of(2027, 5, 1), List.of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    public void backWhileTheOnboardingQuestionnaireFirstLoadsKeepsItOpen() throws Exception {
        NavigationItemAsset item = QuestionnaireHelper.getQuestionnaireNavigationItem(context, user());
        // resumed without letting the main looper run: the first load has not been delivered yet
        BaseQuestionnaireActivity activity = (BaseQuestionnaireActivity) build(host -> FragmentFactory.setFragment(host, item))
                .create().start().postCreate(null).resume().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // the questionnaire stays open and shows a step
        await(activity, shown -> shown != null);
        // Checked after the wait, so a finish requested by a late callback would also be caught.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void acceptedAddOnQuestionnaireGrantsTheAddOn() throws Exception {
        // Order 5 starts with no active receipt, so the receipt found afterwards was created by
        // the questionnaire run.
        assertNull(AssetHelper.loadPurchaseReceiptActive(context, 5));
        answerAddOn("Yes", Activity.RESULT_OK);
        assertNotNull(AssetHelper.loadPurchaseReceiptActive(context, 5));
    }

    @Test
    public void refusedAddOnQuestionnaireGrantsNothing() throws Exception {
        // a refusal does not complete the questionnaire (no add-on dashboard is opened) ...
        answerAddOn("No", Activity.RESULT_CANCELED);
        assertNull(AssetHelper.loadPurchaseReceiptActive(context, 5));
        // ... and a new run asks the question again
        answerAddOn("Yes", Activity.RESULT_OK);
        assertNotNull(AssetHelper.loadPurchaseReceiptActive(context, 5));
    }

    /** Opens the add-on questionnaire from its catalog page, as the catalog's "Add" does, and answers it. */
    private void answerAddOn(String answer, int result) throws Exception {
        // The catalog page 1 is loaded for the active user, and the catalog's start call is made
        // on the host just as the catalog's "Add" makes it.
        BaseQuestionnaireActivity activity = start(host -> FragmentFactory.startCatalogQuestionnaireForResults(host,
                AssetHelper.loadCatalogPageAsset(host, 1, UserHelper.getActiveUser(host), false), new HashMap<>()));
        // The add-on questionnaire opens straight on its multiple-choice question, with no welcome
        // step to pass.
        await(activity, shown -> shown instanceof QuestionnaireQuestionMCFragment);
        activity.onStartNextQuestion(answer);
        // The predicate ignores the fragment and waits for the activity itself to finish, which it
        // does on either answer; the result code then tells acceptance from refusal.
        await(activity, shown -> activity.isFinishing());
        // The shadow reports the code passed to setResult: RESULT_OK for the accepting answer and
        // RESULT_CANCELED for the refusal.
        assertEquals(result, shadowOf(activity).getResultCode());
    }

    /**
     * One navigation call made on a host activity. It must start an activity, because build()
     * reads only the next started intent.
     */
    private interface Navigation {
        void start(AppCompatActivity host);
    }

    /** Starts the activity with the intent the app's navigation builds. */
    private BaseQuestionnaireActivity start(Navigation navigation) throws Exception {
        // setup() drives the lifecycle through resume and visible, but the questionnaire still
        // loads asynchronously, so callers follow this with await.
        return (BaseQuestionnaireActivity) build(navigation).setup().get();
    }

    /** The controller of the activity, with the intent the app's navigation builds. */
    private ActivityController<? extends Activity> build(Navigation navigation) throws Exception {
        // A bare AppCompatActivity, set up to resumed, acts as the caller whose startActivity
        // calls the shadow records.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        navigation.start(host);
        // Robolectric records the started intent without launching anything, so it is taken here
        // and replayed below. It is null if the navigation started nothing, and getComponent would
        // then throw.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The class comes from the intent's component, so the test follows whichever activity the
        // navigation chose rather than naming one.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Returned before any lifecycle step, so each caller decides how far to drive the
        // activity.
        return Robolectric.buildActivity(cls, intent);
    }

    /**
     * Lets the main looper run (the view model loads off it) until the condition on the shown fragment holds, and
     * returns that fragment. The questionnaire object is filled in off the main thread before its result is shown,
     * so a step waits for the fragment that a person acts on, not for the question in that object.
     */
    private static Fragment await(BaseQuestionnaireActivity activity, Predicate<Fragment> condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep each bound the wait to about 10 s of sleeping before the
        // test fails.
        for (int i = 0; i < 200; i++) {
            // Runs every task queued on the main looper, which is where the loaded result is
            // delivered and where fragment transactions commit.
            shadowOf(Looper.getMainLooper()).idle();
            // Null until a first step has been committed to the container, so predicates must
            // accept null, as instanceof does.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            if (condition.test(shown)) {
                return shown;
            }
            // Gives the work running off the main thread time to finish before the next idle.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private UserAsset user() {
        // Loads the active user's row again on every call, so each read reflects the latest
        // writes.
        return AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
    }

    private void insert(android.net.Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored in its String form, so 10 becomes "10". Arguments must come in
            // name-value pairs; an odd count throws ArrayIndexOutOfBoundsException when the last
            // name is read.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        context.getContentResolver().insert(uri, values);
    }
}
