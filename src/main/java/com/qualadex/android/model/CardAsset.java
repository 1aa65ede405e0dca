/*
 * Models a card in a deck: its title, description, order, featured image and JSON config, plus a
 * reference by type and id to the asset it opens. getProjection builds the SQL column list,
 * including a computed featured image URL, deck completion time and category count, together with
 * the card projections of the linked asset types. The cursor constructor reads those columns back
 * and builds the matching child asset according to asset_type. getContentValues and the insert and
 * delete operations write only the stored columns to the Cards content URI, while the computed
 * values and the child asset live only in memory.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(path = "cards")
@AssetType(type = "Card")
public class CardAsset extends BaseAsset {

    /**
     * Alias under which getProjection returns the computed image URL and the cursor constructor
     * reads it; COMPLETION_TIME and TOTAL_ITEMS are shared the same way.
     */
    private static final String FEATURED_IMAGE_URL = "featured_image_url";

    @Expose
    private int deck_id;
    @Expose
    private int order;

    @Expose
    private String title;
    @Expose
    private String description;

    @Expose
    private String asset_type;// "Deck", "Grouping", "LearningModule", "Topic", "Attachment", "CategoryType", "Category"
    @Expose
    private int asset_id;

    @Expose
    private int featured_image_id;

    @Expose
    private String config;

    /**
     * Filled from computed query columns or setters and never written to content values, though
     * both are parcelled.
     */
    private int completion_time;
    private String featured_image_url;

    private static final String COMPLETION_TIME = "completion_time";

    private BaseAsset asset;// Child asset.

    private static final String TOTAL_ITEMS = "total_items";
    /**
     * Neither parcelled nor stored; the display names are set only through their setters, and
     * getDescription reads all three.
     */
    private int total_items;
    private String display_name_plural;
    private String display_name_singular;

    public CardAsset() {
    }

    /**
     * Reads every column the cursor has; the sort_order column fills order. The child asset is
     * then chosen by asset_type: Deck, Topic and Attachment are built from the same row, Grouping,
     * LearningModule and Category from their prefixed joined columns, and CategoryType from
     * asset_id alone. Any other type leaves asset null.
     */
    public CardAsset(Cursor cursor) {
        super(cursor);

        int i = 0;
        if ((i = cursor.getColumnIndex("deck_id")) != -1) {
            deck_id = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex("sort_order")) != -1) {
            order = cursor.getInt(i);
        }

        if ((i = cursor.getColumnIndex("title")) != -1) {
            title = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("description")) != -1) {
            description = cursor.getString(i);
        }

        if ((i = cursor.getColumnIndex("asset_type")) != -1) {
            asset_type = cursor.getString(i);
        }
        if ((i = cursor.getColumnIndex("asset_id")) != -1) {
            asset_id = cursor.getInt(i);
        }

        if ((i = cursor.getColumnIndex("featured_image_id")) != -1) {
            featured_image_id = cursor.getInt(i);
        }

        if ((i = cursor.getColumnIndex("config")) != -1) {
            config = cursor.getString(i);
        }

        // Calculated values from query.
        if ((i = cursor.getColumnIndex(FEATURED_IMAGE_URL)) != -1) {
            featured_image_url = cursor.getString(i);
        }

        if ((i = cursor.getColumnIndex(COMPLETION_TIME)) != -1) {
            completion_time = cursor.getInt(i);
        }
        if ((i = cursor.getColumnIndex(TOTAL_ITEMS)) != -1) {
            total_items = cursor.getInt(i);
        }

        switch (asset_type) {
            case "Deck":
                asset = new DeckAsset(cursor, true);
                break;

            case "Grouping":
                GroupingAsset groupingAsset = new GroupingAsset();

                if ((i = cursor.getColumnIndex("groupings_id")) != -1) {
                    groupingAsset.setId(cursor.getInt(i));
                }
                if ((i = cursor.getColumnIndex("groupings_grouping_type")) != -1) {
                    groupingAsset.setGroupingType(cursor.getString(i));
                }
                if ((i = cursor.getColumnIndex("groupings_completion_time")) != -1) {
                    groupingAsset.setCompletionTime(cursor.getInt(i));
                }

                // A grouping whose type is "Quiz" is wrapped in a QuizGroupingAsset built from the
                // grouping read above; other grouping types keep the plain grouping.
                if ("Quiz".equals(groupingAsset.getGroupingType())) {
                    asset = new QuizGroupingAsset(groupingAsset);
                } else {
                    asset = groupingAsset;
                }
                break;

            case "LearningModule":
                LearningModuleAsset learningModuleAsset = new LearningModuleAsset();

                if ((i = cursor.getColumnIndex("learning_modules_id")) != -1) {
                    learningModuleAsset.setId(cursor.getInt(i));
                }
                if ((i = cursor.getColumnIndex("learning_modules_completion_time")) != -1) {
                    learningModuleAsset.setCompletionTime(cursor.getInt(i));
                }
                asset = learningModuleAsset;
                break;

            case "Topic":
                asset = new TopicAsset(cursor, true);
                break;

            case "Attachment":
                asset = new AttachmentAsset(cursor, true);
                break;

            case "CategoryType":
                CategoryTypeAsset categoryTypeAsset = new CategoryTypeAsset();

                // No joined columns are read for a category type; its id comes from the card's own
                // asset_id.
                categoryTypeAsset.setId(asset_id);

                asset = categoryTypeAsset;
                break;

            case "Category":
                CategoryAsset categoryAsset = new CategoryAsset();

                if ((i = cursor.getColumnIndex("categories_id")) != -1) {
                    categoryAsset.setId(cursor.getInt(i));
                }
                if ((i = cursor.getColumnIndex("categories_name")) != -1) {
                    categoryAsset.setName(cursor.getString(i));
                }
                asset = categoryAsset;
                break;
        }
    }

    /**
     * Reads in the same order writeToParcel writes; total_items, the display names and the child
     * asset are not carried, so they stay at their defaults after unparcelling.
     */
    public CardAsset(Parcel in) {
        super(in);

        deck_id = in.readInt();
        order = in.readInt();

        title = in.readString();
        description = in.readString();

        asset_type = in.readString();
        asset_id = in.readInt();

        featured_image_id = in.readInt();
        featured_image_url = in.readString();

        completion_time = in.readInt();

        config = in.readString();
    }

    public static final Parcelable.Creator<CardAsset> CREATOR = new Parcelable.Creator<CardAsset>() {
        @Override
        public CardAsset createFromParcel(Parcel in) {
            return new CardAsset(in);
        }

        @Override
        public CardAsset[] newArray(int size) {
            return new CardAsset[size];
        }
    };

    /**
     * Returns no flags, as a card holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly, or every later field is read into the
     * wrong slot.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(deck_id);
        dest.writeInt(order);

        dest.writeString(title);
        dest.writeString(description);

        dest.writeString(asset_type);
        dest.writeInt(asset_id);

        dest.writeInt(featured_image_id);
        dest.writeString(featured_image_url);

        dest.writeInt(completion_time);

        dest.writeString(config);
    }

    @Override
    @NonNull
    public Uri getDatabaseUri() {
        return DatabaseContract.Cards.CONTENT_URI;
    }

    /**
     * Puts only the stored columns; the image URL, completion time and item count come from query
     * subselects and are left out.
     */
    @Override
    @NonNull
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("deck_id", deck_id);
        contentValues.put("sort_order", order);
        contentValues.put("title", title);
        contentValues.put("description", description);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("featured_image_id", featured_image_id);
        contentValues.put("config", config);

        return contentValues;
    }

    /**
     * Builds one delete that matches the id column against this card's id, sent through the URI
     * returned by setUriAsCalledFromSyncAdapter.
     */
    @Override
    public ArrayList<android.content.ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<android.content.ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        contentProviderOperations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(id) })
                .build());
        return contentProviderOperations;
    }

    /**
     * Builds one insert of getContentValues through the same sync-adapter URI that the delete
     * uses.
     */
    @Override
    public ArrayList<android.content.ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<android.content.ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        contentProviderOperations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return contentProviderOperations;
    }

    /**
     * After BaseAsset's own checks, compares the stored fields and the child asset; computed
     * values and display names are ignored.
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
        CardAsset other = (CardAsset) o;
        return deck_id == other.deck_id &&
                order == other.order &&
                asset_id == other.asset_id &&
                featured_image_id == other.featured_image_id &&
                Objects.equals(title, other.title) &&
                Objects.equals(description, other.description) &&
                Objects.equals(asset_type, other.asset_type) &&
                Objects.equals(config, other.config) &&
                Objects.equals(asset, other.asset);
    }

    /**
     * Leaves out the child asset that equals compares; equal cards still hash alike, because every
     * hashed field is also compared.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), deck_id, order, title, description, asset_type, asset_id, featured_image_id, config);
    }

    /**
     * Builds the column list for a card query. The previewer check admits a category when it is
     * published or when the active user's previewer flag is 1, with the user id written into the
     * SQL text. The completion time subquery refers to decks.id, so the outer query must include
     * the decks table.
     */
    public static String[] getProjection(@NonNull Context context) {
        final String previewerFlag = "(" +
                "categories.published IS 1 OR " +
                "(SELECT previewer" +
                " FROM user" +
                " WHERE user.id=" + UserHelper.getActiveUser(context) +
                ") IS 1)";

        // For the count column, a Category card with asset_id 7 counts visible categories whose
        // parent_category_id is 7, and a CategoryType card with asset_id 3 counts visible
        // top-level categories of type 3. For other asset types the CASE yields null, so the count
        // is 0. Completion time sums, over all cards in the deck, the learning module and grouping
        // times, with each missing time taken as 0.
        return Utils.mergeStringArrays(
                new String[] {
                        DatabaseContractHelper.formatQueryDistinctParameter("cards.id"),
                        "cards.deck_id",
                        "cards.sort_order",

                        "cards.title",
                        "cards.description",

                        "cards.asset_type",
                        "cards.asset_id",

                        "cards.featured_image_id",

                        "cards.config",

                        "(SELECT small_preserved_ratio_url FROM attachments WHERE attachments.id = cards.featured_image_id) " + FEATURED_IMAGE_URL,

                        "(" +
                                "SELECT " +
                                "sum(IFNULL(learning_modules.completion_time, 0) + IFNULL(groupings.completion_time, 0)) " +
                                "FROM cards " +
                                "LEFT OUTER JOIN learning_modules ON cards.asset_id=learning_modules.id AND cards.asset_type='LearningModule' " +
                                "LEFT OUTER JOIN groupings ON cards.asset_id=groupings.id AND cards.asset_type='Grouping' " +
                                "WHERE cards.deck_id = decks.id" +
                                ")" + COMPLETION_TIME,

                        "(" +
                                "SELECT " +
                                "COUNT(*) " +
                                "FROM categories " +
                                "WHERE CASE cards.asset_type " +
                                "WHEN 'Category' THEN categories.parent_category_id = cards.asset_id " +
                                "WHEN 'CategoryType' THEN categories.category_type_id = cards.asset_id" +
                                " AND categories.parent_category_id=0  " +
                                "END " +
                                "AND " + previewerFlag +
                                ") " + TOTAL_ITEMS,
                },
                AttachmentAsset.getCardsProjection(context),
                TopicAsset.getCardsProjection(context),
                DeckAsset.getCardsProjection(context),
                GroupingAsset.PROJECTION_CARDS,
                LearningModuleAsset.PROJECTION_CARDS,
                CategoryAsset.PROJECTION_CARDS
        );
    }

    public BaseAsset getAsset() {
        return asset;
    }

    public int getAssetId() {
        return asset_id;
    }

    public String getAssetType() {
        return asset_type;
    }

    /**
     * Parses config as JSON into a CardConfig through AssetFactory; any exception, such as one
     * from malformed JSON, yields null.
     */
    @Nullable
    public CardConfig getCardConfig() {
        CardConfig cardConfig = null;

        try {
            cardConfig = AssetFactory.createAssetFromResponse(CardConfig.class, config);
        } catch (Exception exception) {

        }

        return cardConfig;
    }

    public int getCompletionTime() {
        return completion_time;
    }

    @Nullable
    public String getConfig() {
        return config;
    }

    public int getDeckId() {
        return deck_id;
    }

    /**
     * For Category and CategoryType cards, compared ignoring case, the text is the item count and
     * a display name: a count of 1 gives "1 " plus the singular name, and 3 gives "3 " plus the
     * plural. Other cards return the stored description.
     */
    public String getDescription() {
        if ("Category".equalsIgnoreCase(getAssetType()) || "CategoryType".equalsIgnoreCase(getAssetType())) {
            return getTotalItems() + " " + (getTotalItems() == 1 ? getDisplayNameSingular() : getDisplayNamePlural());
        }

        return description;
    }

    public String getDisplayNamePlural() {
        return display_name_plural;
    }

    public String getDisplayNameSingular() {
        return display_name_singular;
    }

    public int getFeaturedImageId() {
        return featured_image_id;
    }

    @Nullable
    public String getFeaturedImageUrl() {
        return featured_image_url;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalItems() {
        return total_items;
    }

    public void setAsset(BaseAsset asset) {
        this.asset = asset;
    }

    public void setAssetId(int assetId) {
        asset_id = assetId;
    }

    public void setAssetType(String assetType) {
        asset_type = assetType;
    }

    public void setCompletionTime(int completionTime) {
        this.completion_time = completionTime;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setDeckId(int deckId) {
        deck_id = deckId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayNamePlural(String displayNamePlural) {
        display_name_plural = displayNamePlural;
    }

    public void setDisplayNameSingular(String displayNameSingular) {
        display_name_singular = displayNameSingular;
    }

    public void setFeaturedImageId(int featuredImageId) {
        featured_image_id = featuredImageId;
    }

    public void setFeaturedImageUrl(@Nullable String featuredImageUrl) {
        this.featured_image_url = featuredImageUrl;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the count that getDescription shows for category cards; the value is not parcelled or
     * stored.
     */
    public void setTotalItems(int totalItems) {
        total_items = totalItems;
    }
}
