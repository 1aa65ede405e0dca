/*
 * Holds one deck and moves it between four forms: SQL projections and Cursor rows when reading the
 * local database, ContentValues and ContentProviderOperation batches when writing synced data, and
 * a Parcel for handing the deck between components. Reading takes two steps. A caller queries with
 * PROJECTION or getCardsProjection, then passes the resulting Cursor to the matching constructor,
 * which copies whichever columns are present. Columns computed by subqueries, such as image URLs,
 * the difficulty label and the card count, are read back but never written, because
 * getContentValues covers only the stored deck columns. Tag links live in a separate table and are
 * rewritten in the same batch as the deck row.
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

import com.google.gson.annotations.Expose;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Deck object
 */
@Api(path = "decks")
@AssetType(type = "Deck")
public class DeckAsset extends BaseAsset implements Taggable, AssetDescription {
  /**
   * Alias for the icon URL subquery in PROJECTION. The Cursor constructor looks this name up
   * without any prefix.
   */
  private static final String ICON_URL = "icon_url";
  /**
   * Shared by the card count subquery alias and the Cursor constructor lookup, so both always use
   * the same name. It is read without the decks_ prefix even when a prefix is requested.
   */
  private static final String DECK_CARD_COUNT = "deck_card_count";

  /**
   * Columns for querying the decks table directly, read back with hasTableNamePrefix false. The
   * three trailing scalar subqueries look up attachments and difficulty_levels by id. When no
   * match exists they yield null, so the deck row is still returned.
   */
  public static final String[] PROJECTION = new String[]{
      DatabaseContractHelper.formatQueryDistinctParameter("decks.id"),
      "decks.icon_id",
      "decks.title",
      "decks.deck_type",
      "decks.created_at",
      "decks.updated_at",
      "decks.content_source_id",
      "decks.display_attachment_id",
      "decks.display_title",
      "decks.display_description",
      "decks.difficulty_lower_bound",
      "decks.difficulty_upper_bound",
      "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE a.id=decks.icon_id) " + ICON_URL,
      "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE a.id = decks.display_attachment_id) display_attachment_url",
      "(SELECT label FROM difficulty_levels WHERE difficulty_levels.difficulty_level = decks.difficulty_lower_bound) difficulty_lower_bound_label"
  };

  /**
   * Builds deck columns for a query that spans other tables, aliasing each column as
   * decks_<column> so the Cursor constructor can read it with hasTableNamePrefix true. The
   * visibility condition embeds the active user's id, so the array depends on who is signed in and
   * is built on every call. For active user 42 the condition ends with user.id=42) IS 1). Content
   * source name and preview URL come back null when neither the visibility nor the previewer test
   * holds.
   */
  public static String[] getCardsProjection(@NonNull Context context) {
    // Content source columns are only filled when the source is visible or the active user is a previewer
    String contentSourceVisible = "(content_sources.visibility IS 1 OR (SELECT previewer FROM user WHERE user.id="
        + String.valueOf(UserHelper.getActiveUser(context)) + ") IS 1)";
    // The last column counts only cards whose asset_type is one of the six listed types, and it
    // keeps the unprefixed deck_card_count alias. No icon URL column is included, so iconUrl stays
    // null for decks read through this projection.
    return new String[]{
        "decks.id AS decks_id",
        "decks.display_title AS decks_display_title",
        "decks.display_description AS decks_display_description",
        "decks.deck_type AS decks_deck_type",
        "decks.content_source_id AS decks_content_source_id",
        "(SELECT small_preserved_ratio_url FROM attachments AS a WHERE decks.display_attachment_id=a.id) decks_display_attachment_url",
        "(SELECT label FROM difficulty_levels WHERE decks.difficulty_lower_bound=difficulty_levels.difficulty_level) decks_difficulty_lower_bound_label",
        "(SELECT name FROM content_sources WHERE decks.content_source_id=content_sources.id AND " + contentSourceVisible
            + ") decks_content_source_name",
        "(SELECT small_preserved_ratio_url FROM content_sources LEFT OUTER JOIN attachments AS a ON content_sources.preview_attachment_id=a.id WHERE decks.content_source_id=content_sources.id AND "
            + contentSourceVisible + ") decks_content_source_preview_url",
        "(SELECT count(*) FROM cards WHERE cards.deck_id = decks.id AND (cards.asset_type='Attachment' OR cards.asset_type='Deck' OR cards.asset_type='Topic' OR cards.asset_type='Grouping' OR cards.asset_type='LearningModule' OR cards.asset_type='Category')) "
            + DECK_CARD_COUNT
    };
  }

  @Expose
  private int icon_id;
  @Expose
  private String title;
  @Expose
  private String deck_type;
  @Expose
  private long created_at;
  @Expose
  private long updated_at;
  @Expose
  private int content_source_id;
  @Expose
  private int display_attachment_id;
  @Expose
  private String display_title;
  @Expose
  private String display_description;
  @Expose
  private int difficulty_lower_bound;
  @Expose
  private int difficulty_upper_bound;
  /**
   * Tag ids received for this deck. When the value is null, the insert batch only clears the
   * existing tag links.
   */
  @Expose
  private int[] tag_ids = null;

  /**
   * From here on, fields are filled from subquery columns, a parcel or setters, and are never
   * written to the decks table.
   */
  private String difficultyLowerBoundLabel;
  private String iconUrl;
  private String imageIconDefaultUrl;
  private String displayAttachmentUrl;
  private String contentSourceName;
  private String contentSourcePreviewUrl;
  private int deckCardCount;

  /**
   * Related objects attached through setters. They take part in equals and hashCode but are
   * neither parcelled nor stored.
   */
  private ContentSourceAsset contentSourceAsset;
  private AssetViewAsset assetViewAsset;

  /**
   * Starts as an empty list and is never parcelled or stored here. getCards returns this same
   * list, so a caller's changes to it show up in the deck.
   */
  @NonNull
  private ArrayList<CardAsset> cards = new ArrayList<>();

  /**
   * Rebuilds a deck through DeckAsset(Parcel), which reads fields in the order writeToParcel
   * writes them.
   */
  public static final Parcelable.Creator<DeckAsset> CREATOR
      = new Parcelable.Creator<DeckAsset>() {
    @Override
    public DeckAsset createFromParcel(Parcel in) {
      return new DeckAsset(in);
    }

    @Override
    public DeckAsset[] newArray(int size) {
      return new DeckAsset[size];
    }
  };

  /**
   * Leaves all fields at their defaults: numbers 0, strings null, cards empty and tag_ids null.
   */
  public DeckAsset() {

  }

  /**
   * Reads unprefixed column names, as produced by PROJECTION.
   */
  public DeckAsset(Cursor cursor) {
    this(cursor, false);
  }

  /**
   * Copies each known column from the cursor's current row, so the caller must already have moved
   * the cursor to a row. A column missing from the cursor leaves its field at 0 or null, which
   * lets one constructor serve both projections and narrower queries. With the prefix,
   * display_title is looked up as decks_display_title, matching getCardsProjection.
   */
  public DeckAsset(Cursor cursor, boolean hasTableNamePrefix) {
    String prefix = "decks_";
    if (hasTableNamePrefix == false) {
      prefix = "";
    }

    int columnIndex;
    // id is inherited and assigned directly here.
    columnIndex = cursor.getColumnIndex(prefix + "id");
    if (columnIndex != -1) {
      id = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "title");
    if (columnIndex != -1) {
      title = cursor.getString(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "icon_id");
    if (columnIndex != -1) {
      icon_id = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "deck_type");
    if (columnIndex != -1) {
      deck_type = cursor.getString(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "created_at");
    if (columnIndex != -1) {
      created_at = cursor.getLong(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "updated_at");
    if (columnIndex != -1) {
      updated_at = cursor.getLong(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "content_source_id");
    if (columnIndex != -1) {
      content_source_id = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "display_attachment_id");
    if (columnIndex != -1) {
      display_attachment_id = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "display_title");
    if (columnIndex != -1) {
      display_title = cursor.getString(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(prefix + "display_description");
    if (columnIndex != -1) {
      display_description = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(prefix + "difficulty_lower_bound");
    if (columnIndex != -1) {
      difficulty_lower_bound = cursor.getInt(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(prefix + "difficulty_upper_bound");
    if (columnIndex != -1) {
      difficulty_upper_bound = cursor.getInt(columnIndex);
    }

    // The URL, label and name columns exist only as subquery aliases. They are read here but never
    // written back.
    columnIndex = cursor.getColumnIndex(prefix + "display_attachment_url");
    if (columnIndex != -1) {
      displayAttachmentUrl = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(prefix + "difficulty_lower_bound_label");
    if (columnIndex != -1) {
      difficultyLowerBoundLabel = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(prefix + "content_source_name");
    if (columnIndex != -1) {
      contentSourceName = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(prefix + "content_source_preview_url");
    if (columnIndex != -1) {
      contentSourcePreviewUrl = cursor.getString(columnIndex);
    }

    // deck_card_count and icon_url are looked up without the prefix in both modes, matching their
    // aliases in the two projections.
    columnIndex = cursor.getColumnIndex(DECK_CARD_COUNT);
    if (columnIndex != -1) {
      deckCardCount = cursor.getInt(columnIndex);
    }

    columnIndex = cursor.getColumnIndex(ICON_URL);
    if (columnIndex != -1) {
      iconUrl = cursor.getString(columnIndex);
    }
  }

  /**
   * After the base class reads its own part, fields are read in exactly the order writeToParcel
   * writes them; changing one order without the other shifts every later value. created_at,
   * updated_at, tag_ids, cards and the attached objects are not read, so they keep their defaults.
   */
  public DeckAsset(Parcel in) {
    super(in);

    title = in.readString();
    icon_id = in.readInt();
    deck_type = in.readString();
    content_source_id = in.readInt();
    display_attachment_id = in.readInt();
    displayAttachmentUrl = in.readString();
    difficultyLowerBoundLabel = in.readString();
    contentSourceName = in.readString();
    contentSourcePreviewUrl = in.readString();
    display_title = in.readString();
    display_description = in.readString();
    difficulty_lower_bound = in.readInt();
    difficulty_upper_bound = in.readInt();
    deckCardCount = in.readInt();
    iconUrl = in.readString();
    imageIconDefaultUrl = in.readString();
  }

  @Override
  public Uri getDatabaseUri() {
    return DatabaseContract.Decks.CONTENT_URI;
  }

  /**
   * Builds two deletes keyed on this deck's id: first the deck row, then every tag link row whose
   * asset_id matches and whose asset_type equals getType(). The id is passed as a bound argument,
   * while the type is concatenated into the selection.
   */
  @Override
  public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    operations.add(ContentProviderOperation.newDelete(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withSelection("id=?", new String[]{String.valueOf(id)})
        .build());

    operations.add(ContentProviderOperation.newDelete(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
        .withSelection(
            "asset_id=? AND asset_type='" + getType() + "'",
            new String[]{String.valueOf(id)}).build());

    return operations;
  }

  /**
   * Insert the POJO for the table into the database from the Sync
   */
  @Override
  public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
    // Builds an ordered batch: insert the deck row, clear its old tag links, then add one link per
    // current tag id.
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    operations.add(ContentProviderOperation.newInsert(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withValues(getContentValues()).build());

    // Must come after the deck insert and before the link inserts; placed after them, it would
    // wipe the new links. With tag_ids {3, 7} the batch holds one deck insert, this delete, then
    // two link inserts.
    operations.add(ContentProviderOperation.newDelete(
        DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
        .withSelection(
            "asset_id=? AND asset_type='" + getType() + "'",
            new String[]{String.valueOf(id)})
        .build());

    // A null or empty array leaves the deck with no tag links once the batch runs. Each entry,
    // duplicates included, becomes its own insert carrying the deck's display title and update
    // time beside the tag id.
    if (tag_ids != null) {
      for (int tagId : tag_ids) {
        ContentValues values = new ContentValues();
        values.put("tag_id", tagId);
        values.put("asset_id", id);
        values.put("asset_type", getType());
        values.put("asset_title", getDisplayTitle());
        values.put("asset_last_updated_at", updated_at);
        operations.add(ContentProviderOperation.newInsert(
            DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.TagsAssets.CONTENT_URI))
            .withValues(values).build());
      }
    }

    return operations;
  }

  /**
   * Get the column to values mapping for the database column names
   */
  @Override
  public ContentValues getContentValues() {
    // Starts from the base class's values and adds the stored deck columns. URLs, labels, names
    // and the card count are left out because the projections compute them from other tables.
    ContentValues values = super.getContentValues();
    values.put("title", title);
    values.put("icon_id", icon_id);
    values.put("deck_type", deck_type);
    values.put("created_at", created_at);
    values.put("updated_at", updated_at);
    values.put("content_source_id", content_source_id);
    values.put("display_attachment_id", display_attachment_id);
    values.put("display_title", display_title);
    values.put("display_description", display_description);
    values.put("difficulty_lower_bound", difficulty_lower_bound);
    values.put("difficulty_upper_bound", difficulty_upper_bound);
    return values;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The base part is written first so that DeckAsset(Parcel) can call super(in) before reading
    // its own fields.
    super.writeToParcel(dest, flags);

    // Must match DeckAsset(Parcel) field for field and type for type.
    dest.writeString(title);
    dest.writeInt(icon_id);
    dest.writeString(deck_type);
    dest.writeInt(content_source_id);
    dest.writeInt(display_attachment_id);
    dest.writeString(displayAttachmentUrl);
    dest.writeString(difficultyLowerBoundLabel);
    dest.writeString(contentSourceName);
    dest.writeString(contentSourcePreviewUrl);
    dest.writeString(display_title);
    dest.writeString(display_description);
    dest.writeInt(difficulty_lower_bound);
    dest.writeInt(difficulty_upper_bound);
    dest.writeInt(deckCardCount);
    dest.writeString(iconUrl);
    dest.writeString(imageIconDefaultUrl);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    // Compares the stored columns, the subquery URL, label and name fields, the attached objects
    // and cards. deckCardCount, iconUrl, imageIconDefaultUrl and tag_ids are not compared, so two
    // decks that differ only in those fields are equal.
    if (!super.equals(obj)) return false;
    DeckAsset deckAsset = (DeckAsset) obj;
    return icon_id == deckAsset.icon_id &&
        created_at == deckAsset.created_at &&
        updated_at == deckAsset.updated_at &&
        content_source_id == deckAsset.content_source_id &&
        display_attachment_id == deckAsset.display_attachment_id &&
        difficulty_lower_bound == deckAsset.difficulty_lower_bound &&
        difficulty_upper_bound == deckAsset.difficulty_upper_bound &&
        Objects.equals(title, deckAsset.title) &&
        Objects.equals(deck_type, deckAsset.deck_type) &&
        Objects.equals(display_title, deckAsset.display_title) &&
        Objects.equals(display_description, deckAsset.display_description) &&
        Objects.equals(displayAttachmentUrl, deckAsset.displayAttachmentUrl) &&
        Objects.equals(difficultyLowerBoundLabel, deckAsset.difficultyLowerBoundLabel) &&
        Objects.equals(contentSourceName, deckAsset.contentSourceName) &&
        Objects.equals(contentSourcePreviewUrl, deckAsset.contentSourcePreviewUrl) &&
        Objects.equals(assetViewAsset, deckAsset.assetViewAsset) &&
        Objects.equals(contentSourceAsset, deckAsset.contentSourceAsset) &&
        Objects.equals(cards, deckAsset.cards);
  }

  @Override
  public int hashCode() {
    // Hashes every field that equals compares except cards, so two equal decks still share a hash.
    return Objects.hash(
        super.hashCode(),
        title,
        icon_id,
        deck_type,
        created_at,
        updated_at,
        content_source_id,
        display_attachment_id,
        display_title,
        display_description,
        displayAttachmentUrl,
        difficulty_lower_bound,
        difficulty_upper_bound,
        difficultyLowerBoundLabel,
        contentSourceName,
        contentSourcePreviewUrl,
        contentSourceAsset,
        assetViewAsset
    );
  }

  public int getIconId() {
    return icon_id;
  }

  public void setIconId(int icon_id) {
    this.icon_id = icon_id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDeckType() {
    return deck_type;
  }

  public void setDeckType(String deck_type) {
    this.deck_type = deck_type;
  }

  @Override
  public long getCreatedAt() {
    return created_at;
  }

  @Override
  public void setCreatedAt(long created_at) {
    this.created_at = created_at;
  }

  public void setUpdatedAt(long updated_at) {
    this.updated_at = updated_at;
  }

  public long getUpdatedAt() {
    return updated_at;
  }

  @Override
  public int getContentSourceId() {
    return content_source_id;
  }

  @Override
  public void setContentSourceId(int content_source_id) {
    this.content_source_id = content_source_id;
  }

  /**
   * Filled only by this setter's counterpart or from a parcel; no query column sets it.
   */
  public String getImageIconDefaultUrl() {
    return imageIconDefaultUrl;
  }

  public void setImageIconDefaultUrl(String imageIconDefaultUrl) {
    this.imageIconDefaultUrl = imageIconDefaultUrl;
  }

  @Override
  public int getDisplayAttachmentId() {
    return display_attachment_id;
  }

  @Override
  public void setDisplayAttachmentId(int display_attachment_id) {
    this.display_attachment_id = display_attachment_id;
  }

  @Override
  public String getDisplayTitle() {
    return display_title;
  }

  @Override
  public void setDisplayTitle(String display_title) {
    this.display_title = display_title;
  }

  @Override
  public String getDisplayDescription() {
    return display_description;
  }

  @Override
  public void setDisplayDescription(String display_description) {
    this.display_description = display_description;
  }

  @Override
  public String getDisplayAttachmentUrl() {
    return displayAttachmentUrl;
  }

  @Override
  public void setDisplayAttachmentUrl(String displayAttachmentUrl) {
    this.displayAttachmentUrl = displayAttachmentUrl;
  }

  @Override
  public int getDifficultyLowerBound() {
    return difficulty_lower_bound;
  }

  @Override
  public void setDifficultyLowerBound(int difficulty_lower_bound) {
    this.difficulty_lower_bound = difficulty_lower_bound;
  }

  @Override
  public int getDifficultyUpperBound() {
    return difficulty_upper_bound;
  }

  @Override
  public void setDifficultyUpperBound(int difficulty_upper_bound) {
    this.difficulty_upper_bound = difficulty_upper_bound;
  }

  @Override
  public String getDifficultyLowerBoundLabel() {
    return difficultyLowerBoundLabel;
  }

  @Override
  public void setDifficultyLowerBoundLabel(String difficultyLowerBoundLabel) {
    this.difficultyLowerBoundLabel = difficultyLowerBoundLabel;
  }

  /**
   * @return the iconUrl
   */
  public String getIconUrl() {
    return iconUrl;
  }

  /**
   * @param iconUrl the iconUrl to set
   */
  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * @return the deckCardCount
   */
  public int getDeckCardCount() {
    return deckCardCount;
  }

  /**
   * @param deckCardCount the deckCardCount to set
   */
  public void setDeckCardCount(int deckCardCount) {
    this.deckCardCount = deckCardCount;
  }

  @Override
  public String getContentSourceName() {
    return contentSourceName;
  }

  @Override
  public void setContentSourceName(String contentSourceName) {
    this.contentSourceName = contentSourceName;
  }

  @Override
  public String getContentSourcePreviewUrl() {
    return contentSourcePreviewUrl;
  }

  @Override
  public void setContentSourcePreviewUrl(String contentSourcePreviewUrl) {
    this.contentSourcePreviewUrl = contentSourcePreviewUrl;
  }

  @Override
  public ContentSourceAsset getContentSourceAsset() {

    return contentSourceAsset;
  }

  @Override
  public void setContentSourceAsset(ContentSourceAsset contentSourceAsset) {

    this.contentSourceAsset = contentSourceAsset;
  }

  /**
   * Returns the stored array itself, so a caller's writes change the tag links that a later insert
   * batch creates.
   */
  @Override
  public int[] getTagIds() {
    return tag_ids;
  }

  @Override
  public void setTagIds(int[] tag_ids) {
    this.tag_ids = tag_ids;
  }

  @Override
  public AssetViewAsset getAssetViewAsset() {
    return assetViewAsset;
  }

  @Override
  public void setAssetViewAsset(AssetViewAsset assetViewAsset) {
    this.assetViewAsset = assetViewAsset;
  }

  @NonNull
  public ArrayList<CardAsset> getCards() {
    return cards;
  }

  /**
   * Keeps the given list itself rather than a copy.
   */
  public void setCards(@NonNull ArrayList<CardAsset> cards) {
    this.cards = cards;
  }
}
