/*
 * Models a flashcard in three forms: JSON from the server (the @Expose fields, read and written by
 * Gson), rows in the local content provider, and Parcels passed between Android components. Static
 * methods build SQL projection arrays, and the Cursor constructor then reads their columns by
 * name, so every alias in a projection must match a name looked up there. The purchase subqueries
 * embed the active user id and the current time, so a projection reflects the moment it was built.
 * Fields without @Expose hold quiz-time data (answers, attachments, grading, grouping and scenario
 * placement), filled by callers through setters or from joined columns. Database writes go out as
 * batches of ContentProviderOperation aimed at sync-adapter URIs.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(path = "flashcards", limit = 5000)
@AssetType(type = "Flashcard")
public class FlashcardAsset extends BaseAsset implements AssetAssociable, Rateable {

    /**
     * Constants are the exact strings stored in question_type and compared against it, so changing
     * one breaks matching with stored rows. Fields declared in an annotation type are implicitly
     * public static final, so this acts as a holder of constants.
     */
    public @interface QuestionType {
        String MULTIPLE_CHOICE = "Multiple Choice";
        String BOWTIE = "Bowtie";
        String CLOZE_DROPDOWN = "Cloze / Dropdown";
        String DRAG_AND_DROP = "Drag and Drop";
        String HIGHLIGHT = "Highlight";
        String HOTSPOT = "Hotspot";
        String MATRIX_GRID = "Matrix Grid";
        String ORDERED_RESPONSE = "Ordered Response";
        String SINGLE_CORRECT_SATA = "Single Correct SATA";
        String SATA = "SATA";
        String DATE_PICKER = "Date Picker";
        String FLIPCARD = "Flipcard";
        String BLANK_TEXT_COMPLETION = "Blank Text Completion";
        String NUMERIC_ENTRY = "Numeric Entry";
        String FRACTIONAL_NUMERIC_ENTRY = "Fractional Numeric Entry";
    }

    public static final String EXTRA_FLASHCARD_CATEGORY_ID = "extra_flashcard_category_id";

    /**
     * The Cursor constructor fills categoryId from this name, and projections alias different
     * source columns to it (asset_associations.id, categories.id, or
     * product_associations.category_id unaliased), so the meaning of categoryId depends on which
     * projection produced the row.
     */
    public static final String CATEGORY_ID = "category_id";

    /**
     * Sent to the database as JSON text by getContentValues and parsed back in the Cursor
     * constructor; starts empty so an asset built from JSON without headers still serialises to
     * "[]".
     */
    @Expose
    private ArrayList<String> column_headers = new ArrayList<>();

    @Expose
    private String exam_tip;

    @Expose
    private String key_takeaway;

    @Expose
    private String rationale;

    @Expose
    private String question;

    @Expose
    private int v2_flashcard_id;

    @Expose
    private String question_type;

    /**
     * Each id becomes one row in the flashcard's attachment link table during
     * createInsertDatabaseOperations; the empty default produces no link rows.
     */
    @Expose
    private int[] attachment_ids = new int[]{};

    @Expose
    private int blank_text_columns;

    @Expose
    private int seconds_per_question_delta;

    /**
     * Three states: null when the correct column is SQL NULL or absent, true when it holds 1,
     * false for any other stored number.
     */
    private Boolean correct;
    private int categoryId;
    private int flashcard_status_id;
    private int time_in_seconds;
    /**
     * The non-exposed collections below start empty, so their getters return a list rather than
     * null unless a setter has stored null.
     */
    private ArrayList<AnswerAsset> answers = new ArrayList<>();
    private ArrayList<AttachmentAsset> attachments = new ArrayList<>();
    private ArrayList<AssetAssociable> assetAssociables = new ArrayList<>();
    private FlashcardState flashcardState = new FlashcardState();
    private String asset_association_button_text;
    private int asset_association_order;
    private String asset_association_asset_a_context;
    /**
     * Stays null until a caller sets it; nothing in this class derives it.
     */
    private String exhibitButtonText = null;
    private ArrayList<TopicAsset> exhibitTopics = new ArrayList<>();
    private TopicAsset scenarioBox;
    private int groupingId;
    private int assetTrayQuestionGroupingId;
    private int assetTrayRationaleGroupingId;
    private int scenarioOrder;

    /**
     * Declared non-null and initialised here, so getRatingState can promise a value;
     * setRatingState keeps that contract through its parameter annotation.
     */
    @NonNull
    private RatingState ratingState = new RatingState();

    /**
     * GROUPING_ID and the three names after it are the column names the Cursor constructor looks
     * up; SCENARIO_ORDER matches the alias that getProjectionFilters gives its subquery.
     */
    public static final String GROUPING_ID = "grouping_id";

    public static final String ASSET_TRAY_QUESTION_GROUPING_ID = "asset_tray_question_grouping_id";

    public static final String ASSET_TRAY_RATIONALE_GROUPING_ID = "asset_tray_rationale_grouping_id";

    public static final String SCENARIO_ORDER = "scenario_order";

    /**
     * Needs a query that joins flashcards, asset_associations and flashcard_states; the distinct
     * wrapper on flashcards.id keeps joins with several matching rows from repeating a flashcard.
     */
    public static final String[] PROJECTION_QUIZ_GROUPINGS = {
            DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id"),
            "flashcards.question",
            "asset_associations.id AS category_id",
            "flashcard_states.correct",
            "flashcard_states.time_in_seconds"
    };

    /**
     * Supplies the three asset_association_* aliases the Cursor constructor reads to fill the
     * AssetAssociable fields for ordering and button text.
     */
    public static final String[] PROJECTION_ASSET_ASSOCIATION = {
            DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id"),
            "flashcards.question_type",
            "asset_associations.button_text AS asset_association_button_text",
            "asset_associations.sort_order AS asset_association_order",
            "asset_associations.asset_a_context AS asset_association_asset_a_context"
    };

    /**
     * The user id and time are read once so both purchase subqueries test receipts against the
     * same instant. Each subquery yields 1 or 0 under the alias purchase_order_free or
     * purchase_order_premium_purchased; a receipt counts when starts_at is at or before that time
     * and expires_at is 0 or later. For example, at time 1000 a receipt starting at 900 with
     * expires_at 0 counts, while one expiring at 950 does not. The subqueries reference
     * product_associations.category_id, so the calling query must join product_associations.
     */
    public static String[] getProjection(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String timestamp = String.valueOf(System.currentTimeMillis());

        return new String[]{
                "flashcards.id",
                "flashcards.v2_flashcard_id",
                "flashcards.question",
                "flashcards.rationale",
                "flashcards.question_type",
                "flashcards.blank_text_columns",
                "flashcards.seconds_per_question_delta",
                "flashcards.column_headers",
                "flashcards.key_takeaway",
                "flashcards.exam_tip",
                "product_associations.category_id",
                getPurchasableInfoQuery(timestamp, userId, true),
                getPurchasableInfoQuery(timestamp, userId, false)
        };
    }

    public static String[] getProjectionFilters(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A row passes when its product association has visibility 1, or when the active user's
        // row in the user table has previewer set to 1, which lets previewers see hidden content.
        String visibilityFilter = "(product_associations.visibility IS 1 OR "
                + "(SELECT previewer FROM user WHERE user.id=" + userId + ") IS 1)";
        // Finds the sort_order of the association that links a Scenario Box grouping in the same
        // category to this flashcard, and exposes it as scenario_order; it depends on the outer
        // query having categories and flashcards in scope.
        String scenarioOrderSql =
                "(SELECT asset_associations.sort_order FROM asset_associations"
                        + " LEFT OUTER JOIN product_associations as pas ON pas.category_id=categories.id AND pas.asset_type='Grouping'"
                        + " LEFT OUTER JOIN groupings ON groupings.id=pas.asset_id AND groupings.grouping_type='Scenario Box'"
                        + " WHERE asset_associations.asset_a_type='Grouping'"
                        + " AND asset_associations.asset_b_type='V3Flashcard'"
                        + " AND asset_associations.asset_b_id=flashcards.id"
                        + " AND asset_associations.asset_a_id=groupings.id"
                        + " AND " + visibilityFilter
                        + ") scenario_order";

        // Distinct is applied to flashcards.id here, while category_id comes straight from the
        // categories table instead of from product_associations.
        return new String[]{
                DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id"),
                "flashcards.question",
                "categories.id AS category_id",
                "flashcards.question_type",
                "flashcard_states.correct",
                scenarioOrderSql,
                getPurchasableInfoQuery(timestamp, userId, true),
                getPurchasableInfoQuery(timestamp, userId, false)
        };
    }

    /**
     * The distinct wrapper goes on the category alias rather than on flashcards.id, so rows are
     * keyed by category first; the purchase columns still need product_associations joined in the
     * outer query.
     */
    public static String[] getProjectionFts(@NonNull Context context) {
        String userId = String.valueOf(UserHelper.getActiveUser(context));
        String timestamp = String.valueOf(System.currentTimeMillis());

        return new String[]{
                DatabaseContractHelper.formatQueryDistinctParameter("categories.id AS category_id"),
                "flashcards.id",
                "flashcards.question",
                getPurchasableInfoQuery(timestamp, userId, true),
                getPurchasableInfoQuery(timestamp, userId, false)
        };
    }

    /**
     * Has no user or time dependent columns, so it needs no Context and yields no purchase columns
     * for the Cursor constructor to read.
     */
    public static String[] getProjectionStartWidget() {
        return new String[]{
                "flashcards.id",
                "flashcards.question",
                "flashcards.question_type",
                "product_associations.category_id"
        };
    }

    /* Subquery column telling whether an active free (or premium) purchase of the user covers the flashcard. */
    private static String getPurchasableInfoQuery(@NonNull String timestamp, @NonNull String userId, boolean isFree) {
        // @formatter:off
        return "(SELECT EXISTS "

                + "(SELECT 1 FROM purchase_receipts"
                    + " LEFT OUTER JOIN purchase_orders"
                        + " ON purchase_receipts.purchase_order_id"
                            + "=purchase_orders.id"

                    + " LEFT OUTER JOIN purchase_orders_categories"
                        + " ON purchase_receipts.purchase_order_id"
                            + "=purchase_orders_categories.purchase_order_id"

                    + " LEFT OUTER JOIN product_associations as pas"
                        + " ON purchase_orders_categories.category_id"
                            + "=pas.category_id"
                            + " AND pas.asset_type='V3Flashcard'"

                + " WHERE"
                        + " (pas.asset_id=flashcards.id"
                        + " AND pas.category_id=product_associations.category_id)"

                        + " AND (purchase_receipts.starts_at<=" + timestamp
                        + " AND (purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>" + timestamp + "))"

                        + " AND (purchase_receipts.user_id=" + userId + ")"

                        + " AND ("
                            + "purchase_orders.is_free=" + (isFree ? "1" : "0")
                        + ")"

        + ")) "
                + (isFree ? "purchase_order_free" : "purchase_order_premium_purchased");
        // @formatter:on
    }

    /**
     * Reads the base fields first, then categoryId and question_type in the same order
     * writeToParcel writes them; only these two fields of this class travel through a Parcel, and
     * the rest come back at their defaults.
     */
    public FlashcardAsset(Parcel source) {
        super(source);
        categoryId = source.readInt();
        question_type = source.readString();
    }

    public FlashcardAsset() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must stay in step with the read order in the Parcel constructor, since Parcel values are
        // read by position, not by name.
        dest.writeInt(categoryId);
        dest.writeString(question_type);
    }

    @Override
    public int describeContents() {
        // The value returned here is a set of bit flags; no special contents are held.
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR so the system can rebuild FlashcardAsset
     * instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FlashcardAsset> CREATOR = new Parcelable.Creator<FlashcardAsset>() {

        @Override
        public FlashcardAsset createFromParcel(Parcel source) {
            return new FlashcardAsset(source);
        }

        @Override
        public FlashcardAsset[] newArray(int size) {
            return new FlashcardAsset[size];
        }
    };

    /**
     * Every column is optional: getColumnIndex returns -1 when the projection lacks it, and the
     * field keeps its default, so one constructor serves all the projections above. Only columns
     * the query selected get filled.
     */
    public FlashcardAsset(Cursor c) {
        super(c);

        int columnIndex;

        columnIndex = c.getColumnIndex("v2_flashcard_id");

        if (columnIndex != -1) {
            v2_flashcard_id = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("question");

        if (columnIndex != -1) {
            question = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("rationale");

        if (columnIndex != -1) {
            rationale = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("question_type");

        if (columnIndex != -1) {
            question_type = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("blank_text_columns");

        if (columnIndex != -1) {
            blank_text_columns = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("seconds_per_question_delta");

        if (columnIndex != -1) {
            seconds_per_question_delta = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("column_headers");

        if (columnIndex != -1) {
            String columnHeaders = c.getString(columnIndex);

            if (TextUtils.isEmpty(columnHeaders) || columnHeaders.equals("[]")) {
                /* Empty value or empty JSON array: use an empty list without parsing. */
                column_headers = new ArrayList<>();
            } else {
                // The TypeToken keeps the generic element type that erasure would lose, so Gson
                // builds an ArrayList of String; for example the text ["Finding","Action"] becomes
                // a two-element list.
                column_headers = new Gson().fromJson(columnHeaders, new TypeToken<ArrayList<String>>() {}.getType());
            }
        }

        columnIndex = c.getColumnIndex("key_takeaway");

        if (columnIndex != -1) {
            key_takeaway = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("exam_tip");

        if (columnIndex != -1) {
            exam_tip = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("flashcard_status_id");

        if (columnIndex != -1) {
            flashcard_status_id = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("correct");

        // Examples: 1 gives true, 0 gives false, 2 also gives false because only an exact 1
        // counts.
        if (columnIndex != -1) {
            /* A null column leaves 'correct' null. */
            correct = c.isNull(columnIndex) ? null : (c.getInt(columnIndex) == 1);
        }

        columnIndex = c.getColumnIndex("time_in_seconds");

        if (columnIndex != -1) {
            time_in_seconds = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(CATEGORY_ID);

        if (columnIndex != -1) {
            categoryId = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("asset_association_button_text");

        if (columnIndex != -1) {
            asset_association_button_text = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("asset_association_order");

        if (columnIndex != -1) {
            asset_association_order = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("asset_association_asset_a_context");

        if (columnIndex != -1) {
            asset_association_asset_a_context = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(GROUPING_ID);

        if (columnIndex != -1) {
            groupingId = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(ASSET_TRAY_QUESTION_GROUPING_ID);

        if (columnIndex != -1) {
            assetTrayQuestionGroupingId = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(ASSET_TRAY_RATIONALE_GROUPING_ID);

        if (columnIndex != -1) {
            assetTrayRationaleGroupingId = c.getInt(columnIndex);
        }

        // Fed by the scenario_order subquery of getProjectionFilters; other projections leave
        // scenarioOrder at 0.
        columnIndex = c.getColumnIndex(SCENARIO_ORDER);

        if (columnIndex != -1) {
            scenarioOrder = c.getInt(columnIndex);
        }
    }

    /**
     * Writes only the server-sourced content columns on top of the base values; quiz state such as
     * correct, categoryId or grouping ids is not stored by this method. column_headers goes out as
     * JSON, so an empty list is stored as "[]", which the Cursor constructor maps back to an empty
     * list without parsing.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues v = super.getContentValues();

        v.put("v2_flashcard_id", v2_flashcard_id);
        v.put("question", question);
        v.put("rationale", rationale);
        v.put("question_type", question_type);
        v.put("blank_text_columns", blank_text_columns);
        v.put("seconds_per_question_delta", seconds_per_question_delta);
        v.put("column_headers", new Gson().toJson(column_headers));
        v.put("key_takeaway", key_takeaway);
        v.put("exam_tip", exam_tip);

        return v;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Flashcards.CONTENT_URI;
    }

    /**
     * Produces two operations: one removing the flashcard row by id, and one removing every
     * flashcard_states row whose flashcard_id equals that id. Both use sync-adapter URIs, like the
     * insert path.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        /* Create deletion operation for generic asset. */
        operations.add(ContentProviderOperation
                .newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?",
                        new String[]{String.valueOf(id)})
                .build());

        /* Create deletion operations for relational data (1:N). */
        operations.add(ContentProviderOperation
                .newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.FlashcardStates.CONTENT_URI))
                .withSelection("flashcard_id=?",
                        new String[]{String.valueOf(id)})
                .build());

        return operations;
    }

    /**
     * The flashcard row comes first, followed by one link row per attachment id under this
     * flashcard's attachments URI; for example, attachment_ids {4, 9} yields three operations: the
     * flashcard plus links to 4 and 9.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        /* Create insertion operation for generic asset. */
        ContentProviderOperation operation;
        operation = ContentProviderOperation
                .newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build();

        operations.add(operation);

        /* Create insertion operations for relational data (1:N). */
        ContentValues values;
        // Built once outside the loop, since every link row goes to the same URI derived from this
        // flashcard's id.
        Uri attachmentsUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(
                DatabaseContract.Flashcards.buildAttachmentsDirUri(String.valueOf(id)));

        for (int ii : attachment_ids) {
            values = new ContentValues();
            values.put("flashcard_id", id);
            values.put("attachment_id", ii);
            operation = ContentProviderOperation
                    .newInsert(attachmentsUri)
                    .withValues(values)
                    .build();

            operations.add(operation);
        }

        return operations;
    }

    /**
     * Equality requires the same concrete class, equal base fields and equal values in nearly
     * every field here, including nested lists, states and the scenario box, so two copies of one
     * flashcard differ once their quiz state differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        FlashcardAsset that = (FlashcardAsset) o;

        return v2_flashcard_id == that.v2_flashcard_id
                && blank_text_columns == that.blank_text_columns
                && seconds_per_question_delta == that.seconds_per_question_delta
                && asset_association_order == that.asset_association_order
                && flashcard_status_id == that.flashcard_status_id
                && time_in_seconds == that.time_in_seconds
                && categoryId == that.categoryId
                && groupingId == that.groupingId
                && assetTrayQuestionGroupingId == that.assetTrayQuestionGroupingId
                && assetTrayRationaleGroupingId == that.assetTrayRationaleGroupingId
                && scenarioOrder == that.scenarioOrder
                && Objects.equals(question, that.question)
                && Objects.equals(rationale, that.rationale)
                && Objects.equals(question_type, that.question_type)
                && Objects.equals(column_headers, that.column_headers)
                && Objects.equals(key_takeaway, that.key_takeaway)
                && Objects.equals(exam_tip, that.exam_tip)
                && Objects.equals(answers, that.answers)
                && Objects.equals(attachments, that.attachments)
                && Objects.equals(assetAssociables, that.assetAssociables)
                && Objects.equals(exhibitButtonText, that.exhibitButtonText)
                && Objects.equals(exhibitTopics, that.exhibitTopics)
                && Objects.equals(flashcardState, that.flashcardState)
                && Objects.equals(ratingState, that.ratingState)
                && Objects.equals(asset_association_button_text, that.asset_association_button_text)
                && Objects.equals(asset_association_asset_a_context, that.asset_association_asset_a_context)
                && Objects.equals(correct, that.correct)
                && Objects.equals(scenarioBox, that.scenarioBox);
    }

    public ArrayList<AnswerAsset> getAnswers() {
        return answers;
    }

    public ArrayList<AssetAssociable> getAssetAssociables() {
        return assetAssociables;
    }

    @Override
    public String getAssetAssociationAssetAContext() {
        return asset_association_asset_a_context;
    }

    @Override
    public String getAssetAssociationButtonText() {
        return asset_association_button_text;
    }

    /**
     * Always returns null; this asset supplies no display type for associations.
     */
    @Override
    public String getAssetAssociationDisplayType() {
        return null;
    }

    @Override
    public int getAssetAssociationOrder() {
        return asset_association_order;
    }

    /**
     * The association asset id is this flashcard's own id from the base class.
     */
    @Override
    public int getAssetId() {
        return getId();
    }

    public int getAssetTrayQuestionGroupingId() {
        return assetTrayQuestionGroupingId;
    }

    public int getAssetTrayRationaleGroupingId() {
        return assetTrayRationaleGroupingId;
    }

    public int[] getAttachmentIds() {
        return attachment_ids;
    }

    public ArrayList<AttachmentAsset> getAttachments() {
        return attachments;
    }

    public int getBlankTextColumns() {
        return blank_text_columns;
    }

    public int getCategoryId() {
        return categoryId;
    }


    public ArrayList<String> getColumnHeaders() {
        return column_headers;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public String getExamTip() {
        return exam_tip;
    }

    public String getExhibitButtonText() {
        return exhibitButtonText;
    }

    public ArrayList<TopicAsset> getExhibitTopics() {
        return exhibitTopics;
    }

    public FlashcardState getFlashcardState() {
        return flashcardState;
    }

    public int getFlashcardStatusId() {
        return flashcard_status_id;
    }

    public int getGroupingId() {
        return groupingId;
    }

    public String getKeyTakeaway() {
        return key_takeaway;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Writes the default back into the field on a null read, so after the first call later reads
     * and writeToParcel both carry "Multiple Choice" rather than null.
     */
    public String getQuestionType() {
        if (question_type == null) {
            question_type = QuestionType.MULTIPLE_CHOICE;
        }

        return question_type;
    }

    /**
     * Fixed type string that identifies this asset as a rateable item.
     */
    @Override
    public String getRateableType() {
        return "FlashcardExplanation";
    }

    @Override
    @NonNull
    public RatingState getRatingState() {
        return ratingState;
    }

    public String getRationale() {
        return rationale;
    }

    public TopicAsset getScenarioBox() {
        return scenarioBox;
    }

    public int getScenarioOrder() {
        return scenarioOrder;
    }

    public int getSecondsPerQuestionDelta() {
        return seconds_per_question_delta;
    }

    public int getTimeInSeconds() {
        return time_in_seconds;
    }

    public int getV2FlashcardId() {
        return v2_flashcard_id;
    }

    /**
     * The rate-limit helper is asked on every call. When rate limiting is enabled, remaining
     * credits alone decide the answer and the base class is not consulted; only when it is
     * disabled does the inherited free state apply.
     */
    @Override
    public boolean isPurchaseOrderFree(@NonNull Context context) {
        if (RateLimitHelper.getInstance(context).isRateLimitEnabled()) {
            if (RateLimitHelper.getInstance(context).hasRemainingCredits()) {
                /* Rate limit enabled and credits remain: mark as free. */
                return true;
            } else {
                /* Rate limit enabled but no credits remain: mark as not free. */
                return false;
            }
        } else {
            /* No rate limit: use the asset's default free/not free state. */
            return super.isPurchaseOrderFree(context);
        }
    }

    /**
     * Setters below store the given reference directly, so later changes a caller makes to a
     * passed list or array show through this asset.
     */
    public void setAnswers(ArrayList<AnswerAsset> answers) {
        this.answers = answers;
    }

    public void setAssetAssociables(ArrayList<AssetAssociable> assetAssociables) {
        this.assetAssociables = assetAssociables;
    }

    @Override
    public void setAssetAssociationButtonText(String assetAssociationButtonText) {
        this.asset_association_button_text = assetAssociationButtonText;
    }

    @Override
    public void setAssetAssociationOrder(int assetAssociationOrder) {
        this.asset_association_order = assetAssociationOrder;
    }

    public void setAssetTrayQuestionGroupingId(int assetTrayQuestionGroupingId) {
        this.assetTrayQuestionGroupingId = assetTrayQuestionGroupingId;
    }

    public void setAssetTrayRationaleGroupingId(int assetTrayRationaleGroupingId) {
        this.assetTrayRationaleGroupingId = assetTrayRationaleGroupingId;
    }

    /**
     * Only affects link rows created by a later createInsertDatabaseOperations call; rows already
     * inserted stay as they were.
     */
    public void setAttachmentIds(int[] attachmentIds) {
        this.attachment_ids = attachmentIds;
    }

    public void setAttachments(ArrayList<AttachmentAsset> attachments) {
        this.attachments = attachments;
    }

    public void setBlankTextColumns(int blankTextColumns) {
        this.blank_text_columns = blankTextColumns;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The list set here is what getContentValues serialises to JSON on the next write.
     */
    public void setColumnHeaders(ArrayList<String> columnHeaders) {
        this.column_headers = columnHeaders;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public void setExamTip(String examTip) {
        this.exam_tip = examTip;
    }

    public void setExhibitButtonText(String exhibitButtonText) {
        this.exhibitButtonText = exhibitButtonText;
    }

    public void setExhibitTopics(ArrayList<TopicAsset> exhibitTopics) {
        this.exhibitTopics = exhibitTopics;
    }

    /**
     * Replaces the object that equals compares; the field starts as a fresh FlashcardState
     * instance.
     */
    public void setFlashcardState(FlashcardState flashcardState) {
        this.flashcardState = flashcardState;
    }

    public void setFlashcardStatusId(int flashcardStatusId) {
        this.flashcard_status_id = flashcardStatusId;
    }

    public void setGroupingId(int groupingId) {
        this.groupingId = groupingId;
    }

    public void setKeyTakeaway(String keyTakeaway) {
        this.key_takeaway = keyTakeaway;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Null is accepted here; getQuestionType turns it into MULTIPLE_CHOICE on the next read.
     */
    public void setQuestionType(String questionType) {
        this.question_type = questionType;
    }

    /**
     * Keeps the non-null contract of ratingState, which getRatingState relies on.
     */
    @Override
    public void setRatingState(@NonNull RatingState ratingState) {
        this.ratingState = ratingState;
    }

    public void setRationale(String rationale) {
        this.rationale = rationale;
    }

    public void setScenarioBox(TopicAsset scenarioBox) {
        this.scenarioBox = scenarioBox;
    }

    /**
     * Overrides the value the Cursor constructor read from scenario_order, for assets built or
     * placed without that projection.
     */
    public void setScenarioOrder(int scenarioOrder) {
        this.scenarioOrder = scenarioOrder;
    }

    public void setSecondsPerQuestionDelta(int secondsPerQuestionDelta) {
        this.seconds_per_question_delta = secondsPerQuestionDelta;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.time_in_seconds = timeInSeconds;
    }

    /**
     * Also written as v2_flashcard_id by getContentValues and compared in equals.
     */
    public void setV2FlashcardId(int v2FlashcardId) {
        this.v2_flashcard_id = v2FlashcardId;
    }
}
