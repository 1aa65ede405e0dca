/*
 * Robolectric tests that either write rows straight into the app's content provider or save states
 * through AssetHelper, then read them back through the AssetHelper and ChecklistHelper loaders and
 * check what each loader builds. setUp makes user 7 the active user before every test, so every
 * state saved or loaded belongs to that user. Most tests build only the rows they need with
 * insert. The last test instead starts the local backend itself and fills the database through a
 * real sign-up and sync. All rows and states are kept in the test's own application, so no test
 * depends on another.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.ui.CustomCoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Topics, notes, modules, exhibits, bookmarks, checklists and decks as the first-commit screens
 * read them from the data layer.
 */
@RunWith(AppRunner.class)
public class TopicDataTest {

    /**
     * The test's application, fetched again before each test; it serves the content resolver, the
     * preferences and the views.
     */
    private Context context;

    @Before
    public void setUp() {
        // The preference below is written with commit, which returns only once the value is
        // stored, so any loader that asks UserHelper for the active user sees 7 from the first
        // line of the test.
        context = RuntimeEnvironment.getApplication();
        // Signs user 7 in, as UserHelper keeps the active user.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_active_user_id", 7).commit();
    }

    /** Stores a row as the sync stores one: key, value, key, value… */
    private void insert(String table, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        // Reads the arguments two at a time, so it needs an even count; with an odd count the last
        // keysAndValues[i + 1] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Every value goes in as its text form, so 61 is stored as "61" and a millisecond
            // timestamp as its decimal digits.
            values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        // The URI is the provider's base URI with the table name appended as one path segment, so
        // the row goes through the same provider the loaders read from.
        context.getContentResolver().insert(DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(table).build(), values);
    }

    private static TopicAsset topic(int id) {
        // Builds the asset from a JSON body as a response would carry it, with only id and title
        // set; topic(201) parses {"id":201,"title":"Introduction"}.
        return AssetFactory.createAssetFromResponse(TopicAsset.class, "{\"id\":" + id + ",\"title\":\"Introduction\"}");
    }

    @Test
    public void savedNoteShowsItsIconAndTravelsInAParcel() {
        TopicAsset topic = topic(201);
        // Saves a note on the in-memory topic (second argument null); the topic itself has no row
        // in the topics table.
        AssetHelper.saveState(context, AssetHelper.createNoteState(topic, null, "Check the dose"));

        // The topic screen hands its note icon to the coordinator, as TopicAdapter does.
        CustomCoordinatorLayout coordinatorLayout = new CustomCoordinatorLayout(context);
        coordinatorLayout.setSyncableAsset(topic, null, null);
        View noteIcon = new View(context);
        // The icon's visibility is set from what is saved for the topic under the "create_note"
        // key; VISIBLE shows the note saved above was found.
        coordinatorLayout.syncUi("create_note", noteIcon);
        assertEquals(View.VISIBLE, noteIcon.getVisibility());

        // The note dialog gets the note in its arguments.
        Parcel parcel = Parcel.obtain();
        AssetHelper.loadNoteState(context, topic, null).writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, reading would begin where writing ended
        // and find no data.
        parcel.setDataPosition(0);
        NoteState note = NoteState.CREATOR.createFromParcel(parcel);
        // The assertions below run after recycling, so the read NoteState keeps its own copies of
        // the values.
        parcel.recycle();
        assertEquals("Check the dose", note.getContent());
        assertEquals(201, note.getNotableId());
    }

    @Test
    public void categoryListsItsLearningModules() {
        insert("categories", "id", 61, "name", "Study Modules", "category_type_id", 6, "published", 1);
        insert("learning_modules", "id", 601, "title", "Module one");
        // This association row is the only link between category 61 and module 601; without it the
        // loader finds no modules.
        insert("product_associations", "id", 4601, "category_id", 61, "asset_type", "LearningModule", "asset_id", 601, "sort_order", 1);

        // The category screens pass type 0 with the chosen category ids (CategoriesItemAdapter).
        ArrayList<LearningModuleAsset> modules = AssetHelper.loadLearningModuleAssets(context, 0, new int[]{61});
        // Exactly one module comes back, the one reached through the association with category 61.
        assertEquals(1, modules.size());
        assertEquals(601, modules.get(0).getId());
    }

    @Test
    public void flashcardLoaderFillsItsExhibits() {
        insert("flashcards", "id", 1001, "question", "Which dose?");
        insert("topics", "id", 203, "title", "Dose chart", "topic_type", "Exhibit");
        // The flashcard is side a of the association (type "V3Flashcard") and the exhibit topic is
        // side b; the button text is read from this same row.
        insert("asset_associations", "id", 640, "asset_a_type", "V3Flashcard", "asset_a_id", 1001, "asset_b_type", "Topic",
                "asset_b_id", 203, "button_text", "See the chart", "sort_order", 1);

        FlashcardAsset flashcard = AssetHelper.loadFlashcard(context, 1001, 0, false, false, false, true);
        // Topic 203 carries topic_type "Exhibit", and the loaded flashcard lists it as its only
        // exhibit.
        assertEquals(1, flashcard.getExhibitTopics().size());
        assertEquals(203, flashcard.getExhibitTopics().get(0).getId());
        assertEquals("See the chart", flashcard.getExhibitButtonText());
    }

    @Test
    public void categoryCardCountsInTheNamesOfItsType() {
        insert("category_types", "id", 1, "name", "Flashcards", "display_name_singular", "Question set", "display_name_plural", "Question sets");
        insert("categories", "id", 11, "name", "Foundations", "category_type_id", 1, "published", 1);
        // Category 13 names 11 as its parent, so 11 has exactly one child.
        insert("categories", "id", 13, "name", "Safety", "category_type_id", 1, "parent_category_id", 11, "published", 1);
        insert("decks", "id", 401, "title", "Start here");
        // Card 413 in deck 401 points at category 11, not at a deck or topic.
        insert("cards", "id", 413, "deck_id", 401, "title", "Practice", "asset_type", "Category", "asset_id", 11);

        CardAsset card = AssetHelper.loadCardAssets(context, 401).get(0);
        // The one child of category 11 gives the count 1, and a count of one takes
        // display_name_singular, giving "1 Question set" rather than the plural.
        assertEquals("1 Question set", card.getDescription());
    }

    @Test
    public void bookmarkedFreeTopicIsNotLocked() {
        insert("topics", "id", 201, "title", "Introduction");
        // The topic belongs to category 71 only through this row; no category row is inserted.
        insert("product_associations", "id", 4201, "category_id", 71, "asset_type", "Topic", "asset_id", 201);
        insert("purchase_orders", "id", 1, "is_free", 1);
        insert("purchase_orders_categories", "purchase_order_id", 1, "category_id", 71);
        // The receipt is for the active user (7) and began a minute ago, so it is already in
        // force.
        insert("purchase_receipts", "purchase_order_id", 1, "user_id", UserHelper.getActiveUser(context),
                "starts_at", System.currentTimeMillis() - 60_000, "expires_at", 0);
        // Bookmarks the in-memory topic; the loader below finds topic 201 through the rows
        // inserted above.
        AssetHelper.updateBookmarkState(context, topic(201), null, null, null, false);

        ArrayList<BaseAsset> bookmarked = AssetHelper.loadBookmarkedAssets(context, null);
        assertEquals(1, bookmarked.size());
        // The free unlock is reached through a chain: topic 201, category 71, order 1 (is_free 1),
        // the active user's receipt for that order.
        assertTrue(bookmarked.get(0).isPurchaseOrderFree(context));
    }

    @Test
    public void checklistActionTicksItsItem() {
        // The context "Onboarding" must match the string passed to
        // createNewClassificationChecklistState below, or no state is created for this checklist.
        insert("checklists", "id", 901, "display_name", "Getting started", "context", "Onboarding");
        insert("checklist_items", "id", 911, "checklist_id", 901, "action", "Bookmark a Topic", "sort_order", 1);
        insert("checklist_items", "id", 912, "checklist_id", 901, "action", "View Bookmarks", "sort_order", 2);
        // The state is created before any action, because the ticks are stored in it.
        ChecklistHelper.createNewClassificationChecklistState(context, "Onboarding");

        // The action string matches item 912's action text exactly, so only 912 is ticked and 911
        // ("Bookmark a Topic") stays open.
        ChecklistHelper.completedChecklistAction(context, "View Bookmarks");
        // Copies the ids into an ArrayList so get(0) works whatever collection the state returns.
        ArrayList<Integer> ticked = new ArrayList<>(AssetHelper.loadChecklist(context, 901).getChecklistState().getCompletedChecklistItemIds());
        assertEquals(1, ticked.size());
        assertEquals(912, (int) ticked.get(0));
    }

    @Test
    public void answeredQuestionsTickTheirItemAndChangeTheLoadedChecklist() {
        insert("checklists", "id", 901, "display_name", "Getting started", "context", "Onboarding");
        // value 0: any number of answered questions ticks the item, as in the sample content
        insert("checklist_items", "id", 911, "checklist_id", 901, "action", "Answer Practice Questions", "value", 0, "sort_order", 1);
        ChecklistHelper.createNewClassificationChecklistState(context, "Onboarding");
        // Loaded before the action so it can be compared with the reloaded checklist below.
        ChecklistAsset shown = AssetHelper.loadChecklist(context, 901);

        // The last argument is the number of answered questions; one answer is enough for an item
        // whose value is 0.
        ChecklistHelper.completedChecklistAction(context, "Answer Practice Questions", 1);
        ChecklistAsset reloaded = AssetHelper.loadChecklist(context, 901);
        // List.equals compares elements in order, so this passes for any List that holds exactly
        // 911.
        assertEquals(List.of(911), reloaded.getChecklistState().getCompletedChecklistItemIds());
        // The checklist screen's view model posts a reload only when it differs from the one shown.
        assertNotEquals(shown, reloaded);
    }

    @Test
    public void freshInstallNamesTheAppUntilTheSyncReplacesItsRecord() throws Exception {
        // Drops the cached App instance so getInstance below reads the app record again instead of
        // returning the old one.
        App.destroy();
        // With no app row in the database yet, the product name falls back to the app_name string
        // resource.
        assertEquals(context.getString(R.string.app_name), App.getInstance(context).getProductName());

        AppAsset synced = AssetFactory.createAssetFromResponse(AppAsset.class, "{\"id\":965029864,\"product_name\":\"Exam Prep\"}");
        // The asset's insert operations are applied as one batch on the provider's authority.
        context.getContentResolver().applyBatch(DatabaseContract.CONTENT_AUTHORITY, synced.createInsertDatabaseOperations());
        // Dropped again, or the instance built above would keep the fallback name.
        App.destroy();
        assertEquals("Exam Prep", App.getInstance(context).getProductName());
    }

    @Test
    public void syncBringsTheDecksOfDeckWidgets() throws Exception {
        // Started by hand because only this test in the class needs the backend; finally stops it
        // even when sign-up or the assertion throws, so later tests do not inherit its API base.
        BackendRule.start();
        try {
            SampleUser.signUpAndSync(context, "Ada", "ada@mail.example");
            // The sample's carousel_deck widget (dashboard_widgets_decks) shows deck 401.
            assertFalse(AssetHelper.loadDashboardWidgetsDecks(context, 6).isEmpty());
        } finally {
            BackendRule.stop();
        }
    }
}
