/*
 * Keeps one shared instance that, when first built, queries the flashcard statuses table once and
 * records each row's ID. The four public int fields hold the IDs of the four known names, and a
 * SparseArray maps every ID back to its name for getStatusString. The first getInstance call needs
 * a usable context; later contexts are ignored. After destroy clears the instance, the next
 * getInstance queries the table again, so rows added in between are seen only then.
 */
package com.qualadex.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Process-wide lookup that maps each flashcard status name to its database row ID, loaded once
 * when the instance is first created.
 * Names chosen: table "flashcard_statuses" with columns id, name; names unanswered, red, yellow,
 * green.
 */
public class FlashcardStatus {

    //region Statics
    public static final String UNANSWERED = "unanswered";
    public static final String RED = "red";
    public static final String YELLOW = "yellow";
    public static final String GREEN = "green";

    /**
     * Each ID keeps this value until setup finds a row with the matching name, or when no context
     * or cursor is available.
     */
    public static final int INVALID_STATUS = 0;

    private static volatile FlashcardStatus instance;
    //endregion

    //region Members
    private final Context context;
    /**
     * Filled for every row read, including names outside the four constants.
     */
    private final SparseArray<String> names = new SparseArray<>();

    public int unanswered = INVALID_STATUS;
    public int red = INVALID_STATUS;
    public int yellow = INVALID_STATUS;
    public int green = INVALID_STATUS;
    //endregion

    private FlashcardStatus(Context context) {
        Debug.v(context);

        this.context = context;

        // setup runs inside the constructor, so the IDs are loaded before getInstance hands out
        // the instance.
        setup();
    }

    //region Statics
    public static void destroy() {
        // The next getInstance call builds a new instance and reloads the IDs from the database.
        instance = null;
    }
    /**
     * Synchronized so concurrent first calls create only one instance; after that the context
     * argument is ignored.
     */
    public static synchronized FlashcardStatus getInstance(Context context) {
        if (instance == null) {
            instance = new FlashcardStatus(context);
        }

        return instance;
    }
    //endregion

    /**
     * The status name of a status ID, as recorded in analytics; null for an unknown ID.
     */
    public String getStatusString(int statusId) {
        // If the red row has ID 2, getStatusString(2) returns "red"; before a successful setup
        // every lookup gives null.
        return names.get(statusId);
    }

    //region Setup
    private void setup() {
        Debug.v();

        // With no context the IDs stay INVALID_STATUS and no query is made.
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        final Cursor cursor = cr.query(
                DatabaseContract.FlashcardStatuses.CONTENT_URI, new String[]{"id", "name"},
                null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is id and column 1 is name, following the order of the projection
                    // above.
                    final int flashcardStatusId = cursor.getInt(0);
                    final String name = cursor.getString(1);

                    // A name outside the four constants keeps its name for getStatusString but
                    // sets none of the fields.
                    switch (name) {
                        case UNANSWERED:
                            unanswered = flashcardStatusId;

                            break;
                        case RED:
                            red = flashcardStatusId;

                            break;
                        case YELLOW:
                            yellow = flashcardStatusId;

                            break;
                        case GREEN:
                            green = flashcardStatusId;

                            break;
                        default:
                            Debug.w("Unknown flashcard status: " + name);

                            break;
                    }

                    // A repeated ID keeps the last name read, and a repeated name leaves its field
                    // at the last row's ID.
                    names.put(flashcardStatusId, name);
                } while (cursor.moveToNext());
            }

            // A query that returns null skips this block, leaving every ID at INVALID_STATUS and
            // the name map empty.
            cursor.close();
        }
    }
    //endregion
}
