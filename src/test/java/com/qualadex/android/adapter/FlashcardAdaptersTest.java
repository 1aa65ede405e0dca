/*
 * Signs up the sample user against the backend and reads the same sample content file the backend
 * serves, in order to pick the first flashcard id of each question type. Each of those flashcards
 * is loaded as the app loads it, then pushed through a front adapter and a back adapter inside a
 * plain activity, creating and binding every row. Errors are collected per card and side instead
 * of failing at once, so one run reports every question type that breaks.
 */
package com.qualadex.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One synced flashcard of each question type renders through the front and the back adapter,
 * built as FlashcardFrontFragment and FlashcardBackFragment build them: every row is created
 * and bound with the adapters' own layouts.
 */
@RunWith(AppRunner.class)
public class FlashcardAdaptersTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyQuestionTypeRendersFrontAndBack() throws Exception {
        // Sign-up and sync must come first so the flashcards loaded below are already in the local
        // database.
        SampleUser.signUpAndSync(mContext, "Alex", "alex@mail.example");

        // The first flashcard of each question type in the sample content.
        JsonObject content = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/content.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // LinkedHashMap keeps the file order of question types, and putIfAbsent keeps only the
        // first id seen for each type; two cards of one type with ids 7 and 9 leave 7.
        Map<String, Integer> flashcardIds = new LinkedHashMap<>();
        for (JsonElement record : content.getAsJsonArray("flashcards")) {
            JsonObject flashcard = record.getAsJsonObject();
            flashcardIds.putIfAbsent(flashcard.get("question_type").getAsString(), flashcard.get("id").getAsInt());
        }

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The navigation item carries only its destination, and that same destination string
        // decides the two category flags passed to loadFlashcard.
        NavigationItemAsset navigationItem = new NavigationItemAsset();
        navigationItem.setNavigationDestination("flashcard");
        String destination = navigationItem.getNavigationDestination();

        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : flashcardIds.entrySet()) {
            // As FlashcardContainerFragment loads the flashcard (FlashcardAssetViewModel).
            FlashcardAsset flashcard = AssetHelper.loadFlashcard(activity, entry.getValue(), 0, true, true,
                    NavigationDestination.isCategoryIndifferentDestination(destination),
                    NavigationDestination.isNoCategoryDestination(destination));
            // The question type is the assertion message, so a missing card names the type that
            // failed.
            assertNotNull(entry.getKey(), flashcard);
            assertEquals(entry.getKey(), flashcard.getQuestionType());

            // Each card gets new adapters, so no row state carries over from the previous question
            // type.
            FlashcardFrontAdapter front = new FlashcardFrontAdapter(activity, navigationItem, null, new HashMap<>(), 0, 1, () -> { });
            render("front", front, flashcard, activity, failures);
            FlashcardBackAdapter back = new FlashcardBackAdapter(activity, navigationItem, flashcard, null, new HashMap<>(), 0, 1);
            render("back", back, flashcard, activity, failures);
        }
        // All failures are joined into one message, each with its full stack trace.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /** Creates and binds every row of the adapter in a RecyclerView of the activity. */
    private static void render(String side, FlashcardAdapter adapter, FlashcardAsset flashcard, AppCompatActivity activity,
            List<String> failures) {
        try {
            RecyclerView recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(adapter);
            adapter.updateFlashcard(flashcard);
            // Rows are created and bound directly through the adapter, so every position is
            // rendered even though the RecyclerView is never laid out.
            for (int position = 0; position < adapter.getItemCount(); position++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
                adapter.bindViewHolder(holder, position);
            }
            // Idling the main looper runs work the binds posted, so failures in that work are
            // caught here too.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable t) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            failures.add(flashcard.getQuestionType() + " (" + flashcard.getId() + ") " + side + ": " + trace);
        }
    }
}
