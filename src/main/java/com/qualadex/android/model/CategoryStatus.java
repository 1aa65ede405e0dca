/*
 * Resolves the numeric IDs of the four category status names by reading every row of the
 * CategoryStatuses table once, and caches them in a process-wide singleton. getInstance builds the
 * instance on its first call, and the constructor runs setup immediately. Later calls return the
 * cached object whatever context they pass, until destroy clears it so that the next getInstance
 * queries again.
 */
package com.qualadex.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

public class CategoryStatus {

    //region Statics
    public static final String COMPLETED = "completed";
    public static final String IN_PROGRESS = "in-progress";
    public static final String NOT_STARTED = "not-started";
    public static final String RESTARTED = "restarted";

    /**
     * Any of the four IDs keeps this value when the context is null, when the query returns no
     * cursor, or when no row carries that name.
     */
    public static final int INVALID_STATUS = 0;

    private static volatile CategoryStatus instance;
    //endregion

    //region Members
    private final Context context;

    public int completed = INVALID_STATUS;
    public int inProgress = INVALID_STATUS;
    public int notStarted = INVALID_STATUS;
    public int restarted = INVALID_STATUS;
    //endregion

    private CategoryStatus(Context context) {
        Debug.v(context);

        this.context = context;

        setup();
    }

    //region Statics
    public static void destroy() {
        instance = null;
    }
    /**
     * Synchronized so that concurrent first calls create only one instance. A null context on that
     * first call caches an instance whose IDs all stay INVALID_STATUS, and later calls with a real
     * context still receive it.
     */
    public static synchronized CategoryStatus getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryStatus(context);
        }

        return instance;
    }
    //endregion

    //region Setup
    private void setup() {
        Debug.v();

        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        final Cursor cursor = cr.query(
                DatabaseContract.CategoryStatuses.CONTENT_URI, null,
                null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                CategoryStatusAsset categoryStatusAsset;

                do {
                    categoryStatusAsset = new CategoryStatusAsset(cursor);

                    final int categoryStatusId = categoryStatusAsset.getId();

                    // A switch on a String throws NullPointerException for a null name. Any name
                    // outside the four constants throws UnsupportedOperationException, which
                    // abandons the remaining rows and propagates out of getInstance, leaving no
                    // cached instance.
                    switch (categoryStatusAsset.getName()) {
                        case NOT_STARTED:
                            notStarted = categoryStatusId;

                            break;
                        case IN_PROGRESS:
                            inProgress = categoryStatusId;

                            break;
                        case COMPLETED:
                            completed = categoryStatusId;

                            break;
                        case RESTARTED:
                            restarted = categoryStatusId;

                            break;
                        default:
                            throw new UnsupportedOperationException(
                                    "Unknown flashcard status: " + categoryStatusAsset.getName()
                            );
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }
    //endregion
}
