/*
 * Holds one learning module and moves it between Gson JSON (the @Expose fields), content-provider
 * rows (ContentValues, delete and insert operations, projections, and the Cursor constructor) and
 * Parcels. Each path carries a different set of fields: total_items and viewed_items come only
 * from aggregate query columns and are not written to ContentValues, while created_at and
 * updated_at are stored in the database but are not parcelled. The ordered section list is filled
 * through its setter. The inner CurrentAsset reads that list to step a card position forward and
 * backward through sections, their assets and the items inside grouping assets.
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
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Stack;

@Api(path = "learning_modules")
public class LearningModuleAsset extends BaseAsset implements CardState {

  @Expose
  private String                             title;
  @Expose
  private String                             description;
  @Expose
  private String                             additional_information_html;
  @Expose
  private String                             completion_page_html;
  @Expose
  private String                             learning_module_type;
  @Expose
  private int                                featured_attachment_id;
  @Expose
  private long                               created_at;
  @Expose
  private long                               updated_at;
  /**
   * Read from the COUNT aggregate that getProjection aliases as TOTAL_ITEMS, and carried through a
   * Parcel. It is never written to ContentValues.
   */
  private int                                total_items;

  @Expose
  private int                                completion_time;
  /**
   * Read from the SUM aggregate aliased as VIEWED_ITEMS, so it counts associations whose state is
   * 'viewed'.
   */
  private int  viewed_items;
  /**
   * Set only through setCompleted. It is not stored in the database, not parcelled and not
   * compared by equals.
   */
  private boolean     completed;
  /**
   * CardState value, set only through setState. Like completed, it is not stored in the database,
   * not parcelled and not compared by equals.
   */
  private int                            state;
  /**
   * Sections in display order. The first index on CurrentAsset's path points into this list.
   */
  private ArrayList<ModuleSectionAsset>                moduleSectionAssets = new ArrayList<>();
  @Nullable
  private AttachmentAsset                    featuredImage;
  /**
   * Bound to this module instance, so moving the position changes equals results for this module
   * but leaves hashCode unchanged.
   */
  private final CurrentAsset currentAsset = new CurrentAsset();

  public String getAdditionalInformationHtml() {
    return additional_information_html;
  }

  @Override
  public String getCardLabel() {
    return "lm";
  }

  public void setAdditionalInformationHtml(String additionalInformationHtml) {
    additional_information_html = additionalInformationHtml;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public String getCompletionPageHtml() {
    return completion_page_html;
  }

  public void setCompletionPageHtml(String completionPageHtml) {
    completion_page_html = completionPageHtml;
  }

  @Override
  public int getCompletionTime() {
    return completion_time;
  }

  public void setCompletionTime(int completionTime) {
    completion_time = completionTime;
  }

  public long getCreatedAt() {
    return created_at;
  }

  public void setCreatedAt(long createdAt) {
    created_at = createdAt;
  }

  /**
   * Returns the shared live instance, so any navigation through it moves this module's own
   * position.
   */
  @NonNull
  public CurrentAsset getCurrentAsset() {
    return currentAsset;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getFeaturedAttachmentId() {
    return featured_attachment_id;
  }

  public void setFeaturedAttachmentId(int featuredAttachmentId) {
    featured_attachment_id = featuredAttachmentId;
  }

  public @Nullable AttachmentAsset getFeaturedImage() {
    return featuredImage;
  }

  public void setFeaturedImage(@Nullable AttachmentAsset featuredImage) {
    this.featuredImage = featuredImage;
  }

  public String getLearningModuleType() {
    return learning_module_type;
  }

  public void setLearningModuleType(String learningModuleType) {
    learning_module_type = learningModuleType;
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Returns the live list, not a copy; changes made by callers affect CurrentAsset navigation.
   */
  public @NonNull ArrayList<ModuleSectionAsset> getModuleSectionAssets() {
    return moduleSectionAssets;
  }

  /**
   * Replaces the list reference. CurrentAsset reads the list on each step, so an existing index
   * path will then index into the new list.
   */
  public void setModuleSectionAssets(@NonNull ArrayList<ModuleSectionAsset> moduleSectionAssets) {
    this.moduleSectionAssets = moduleSectionAssets;
  }

  public int getTotalItems() {
    return total_items;
  }

  public void setTotalItems(int totalItems) {
    total_items = totalItems;
  }

  public int getViewedItems() {
    return viewed_items;
  }

  public void setViewedItems(int viewedItems) {
    viewed_items = viewedItems;
  }

  public long getUpdatedAt() {
    return updated_at;
  }

  public void setUpdatedAt(long updatedAt) {
    updated_at = updatedAt;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Requires the same runtime class and base-class equality. The section list, featured image,
   * completed and state are not compared, but the current position is.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    LearningModuleAsset that = (LearningModuleAsset) o;
    return Objects.equals(title, that.title)
        && Objects.equals(description, that.description)
        && Objects.equals(additional_information_html, that.additional_information_html)
        && Objects.equals(completion_page_html, that.completion_page_html)
        && Objects.equals(learning_module_type, that.learning_module_type)
        && Objects.equals(currentAsset, that.currentAsset)
        && featured_attachment_id == that.featured_attachment_id
        && total_items == that.total_items
        && viewed_items == that.viewed_items
        && created_at == that.created_at
        && updated_at == that.updated_at
        && completion_time == that.completion_time;
  }

  /**
   * Hashes a subset of the fields that equals compares, leaving out currentAsset, so equal objects
   * still produce equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), title, description, additional_information_html, completion_page_html,
        learning_module_type, featured_attachment_id, total_items, viewed_items, created_at, updated_at,
        completion_time);
  }

  // === GSON ===
  public LearningModuleAsset(){
  }


  @Override
  public Uri getDatabaseUri() {
    return DatabaseContract.LearningModules.CONTENT_URI;
  }

  @Override
  public int getIcon() {
    return R.drawable.ic_asset_description_lm;
  }

  // Used when stored in DB
  @Override
  public ContentValues getContentValues() {
    final ContentValues contentValues = super.getContentValues();
    contentValues.put("title", title);
    contentValues.put("description", description);
    contentValues.put("additional_information_html", additional_information_html);
    contentValues.put("completion_page_html", completion_page_html);
    contentValues.put("learning_module_type", learning_module_type);
    contentValues.put("featured_attachment_id", featured_attachment_id);
    contentValues.put("created_at", created_at);
    contentValues.put("updated_at", updated_at);
    contentValues.put("completion_time", completion_time);
    return contentValues;
  }

  /**
   * Deletes this module's row by id through the sync-adapter form of the URI. The single operation
   * is returned in a list so callers can add it to a batch.
   */
  @Override
  public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withSelection("id=?", new String[] {String.valueOf(id)})
        .build());
    return operations;
  }

  /**
   * Inserts a row holding every column from getContentValues, through the same sync-adapter URI.
   */
  @Override
  public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
        .withValues(getContentValues())
        .build());
    return operations;
  }

  // === Parcelable ===
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order must match the Parcel constructor exactly: base class first, then five
   * strings, then four ints. created_at, updated_at, the sections, the featured image, completed,
   * state and the current position are not written, so they are at their defaults after a round
   * trip.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(title);
    out.writeString(description);
    out.writeString(additional_information_html);
    out.writeString(completion_page_html);
    out.writeString(learning_module_type);
    out.writeInt(featured_attachment_id);
    out.writeInt(total_items);
    out.writeInt(viewed_items);
    out.writeInt(completion_time);
  }

  public static final Parcelable.Creator<LearningModuleAsset> CREATOR
      = new Parcelable.Creator<LearningModuleAsset>() {

    @Override
    public LearningModuleAsset createFromParcel(Parcel source) {
      return new LearningModuleAsset(source);
    }

    @Override
    public LearningModuleAsset[] newArray(int size) {
      return new LearningModuleAsset[size];
    }
  };

  /**
   * Gives CurrentAsset read access to the live section list of the outer instance.
   */
  public static ArrayList<ModuleSectionAsset> getModuleSectionAssetsOf(LearningModuleAsset learningModuleAsset) {
    return learningModuleAsset.moduleSectionAssets;
  }

  // === DATABASE ===
  private static final String TOTAL_ITEMS = "total_items";
  /**
   * The alias names are shared by getProjection and the Cursor constructor, which is how the
   * aggregate columns are found by name.
   */
  private static final String VIEWED_ITEMS = "viewed_items";

  /**
   * A two-column projection whose aliases carry a learning_modules_ prefix. Readers must look them
   * up by index or by the aliased name.
   */
  public static final String[] PROJECTION_CARDS = new String[] {
      /*  0 */ "learning_modules.id AS learning_modules_id",
      /*  1 */ "learning_modules.completion_time AS learning_modules_completion_time",
  };

  /**
   * Builds the projection at call time, with the active user id and the current time written into
   * the purchase subqueries, so it must be rebuilt for each query. The COUNT and SUM columns only
   * make sense in a query that joins asset_associations and their states and groups by module. For
   * example, 5 associations of which 3 are viewed give total_items 5 and viewed_items 3.
   */
  public static String[] getProjection(@NonNull Context context) {
    final String userId = String.valueOf(UserHelper.getActiveUser(context));
    final String timeInMillis = String.valueOf(System.currentTimeMillis());
    return new String[] {
        /*  0 */ "learning_modules.id",
        /*  1 */ "learning_modules.title",
        /*  2 */ "learning_modules.description",
        /*  3 */ "learning_modules.additional_information_html",
        /*  4 */ "learning_modules.completion_page_html",
        /*  5 */ "learning_modules.learning_module_type",
        /*  6 */ "learning_modules.featured_attachment_id",
        /*  7 */ "learning_modules.created_at",
        /*  8 */ "learning_modules.updated_at",
        /*  9 */ "learning_modules.completion_time",
        /* 10 */ "COUNT(asset_associations.id) " + TOTAL_ITEMS,
        /* 11 */ "SUM(asset_association_states.state='viewed') " + VIEWED_ITEMS,
        /* 12 */ getPurchasableInfoQuery(timeInMillis, userId, true),
        /* 13 */ getPurchasableInfoQuery(timeInMillis, userId, false),
    };
  }

  /**
   * Builds a correlated EXISTS subquery against the outer learning_modules row, yielding 1 or 0
   * under the alias purchase_order_free or purchase_order_premium_purchased. A receipt counts when
   * it belongs to the user, matches the order's is_free flag and is active. For example, with
   * now=1000 and starts_at=900, expires_at=0 never expires, 1200 is still valid, and 950 has
   * lapsed.
   */
  private static String getPurchasableInfoQuery(@NonNull String currentTime, @NonNull String userId, boolean isFree) {
    String columnName = "purchase_order_";
    if (isFree) {
      columnName += "free";
    } else {
      columnName += "premium_purchased";
    }
    String purchasableFreeValue;
    if (isFree) {
      purchasableFreeValue = "1";
    } else {
      purchasableFreeValue = "0";
    }
    // currentTime and userId are placed into the SQL as literal text, not as bound arguments.
    return "(SELECT EXISTS (" +
        "SELECT 1 " +
        "FROM purchase_receipts " +
        "LEFT OUTER JOIN purchase_orders ON purchase_receipts.purchase_order_id=purchase_orders.id " +
        "LEFT OUTER JOIN purchase_orders_learning_modules ON purchase_receipts.purchase_order_id=purchase_orders_learning_modules.purchase_order_id " +
        "WHERE (purchase_orders_learning_modules.learning_module_id=learning_modules.id) AND " +
        "(purchase_receipts.starts_at<=" + currentTime + " AND " +
        "(purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>" + currentTime + ")) AND " +
        "(purchase_receipts.user_id=" + userId + ") AND " +
        "(purchase_orders.is_free=" + purchasableFreeValue + ")" +
        ")) " + columnName;
  }

  /**
   * Every column is optional. A column missing from the projection leaves its field at the Java
   * default (null or 0), so partial projections such as PROJECTION_CARDS can be read without
   * errors.
   */
  public LearningModuleAsset(Cursor cursor) {
    super(cursor);

    int columnIndex;
    columnIndex = cursor.getColumnIndex("title");
    if (columnIndex != -1) {
      title = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex("description");
    if (columnIndex != -1) {
      description = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex("additional_information_html");
    if (columnIndex != -1) {
      additional_information_html = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex("completion_page_html");
    if (columnIndex != -1) {
      completion_page_html = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex("learning_module_type");
    if (columnIndex != -1) {
      learning_module_type = cursor.getString(columnIndex);
    }

    columnIndex = cursor.getColumnIndex("featured_attachment_id");
    if (columnIndex != -1) {
      featured_attachment_id = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex("created_at");
    if (columnIndex != -1) {
      created_at = cursor.getLong(columnIndex);
    }
    columnIndex = cursor.getColumnIndex("updated_at");
    if (columnIndex != -1) {
      updated_at = cursor.getLong(columnIndex);
    }
    columnIndex = cursor.getColumnIndex("completion_time");
    if (columnIndex != -1) {
      completion_time = cursor.getInt(columnIndex);
    }
    // The aggregates are found through their alias names, because they have no table column of
    // their own.
    columnIndex = cursor.getColumnIndex(TOTAL_ITEMS);
    if (columnIndex != -1) {
      total_items = cursor.getInt(columnIndex);
    }
    columnIndex = cursor.getColumnIndex(VIEWED_ITEMS);
    if (columnIndex != -1) {
      viewed_items = cursor.getInt(columnIndex);
    }

  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, base class first; any change in
   * either method must be made in both.
   */
  public LearningModuleAsset(Parcel in) {
    super(in);
    title = in.readString();
    description = in.readString();
    additional_information_html = in.readString();
    completion_page_html = in.readString();
    learning_module_type = in.readString();
    featured_attachment_id = in.readInt();
    total_items = in.readInt();
    viewed_items = in.readInt();
    completion_time = in.readInt();
  }

  /*
   * Tracks the position of the current card within this LearningModuleAsset as a path of indices:
   * module section, section asset and, inside a grouping asset, the grouped asset.
   */
  public class CurrentAsset {
    /**
     * Depth shows the level of the position: 0 is before the first section, 1 is a section itself,
     * 2 is an asset within that section, and 3 is an item inside a grouping asset. An asset index
     * equal to the section's asset count marks the point just past that section's last asset.
     */
    private final Stack<Integer> indexPath = new Stack<>();

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      CurrentAsset that = (CurrentAsset) obj;
      return Objects.equals(indexPath, that.indexPath);
    }

    @Override
    public int hashCode() {
      return Objects.hash(indexPath);
    }

    @NonNull
    @Override
    public String toString() {
      return indexPath.toString();
    }

    /**
     * A deeper index is only kept if every shallower one is non-null, so (2, null, 5) gives the
     * path [2].
     */
    public void setIndices(@Nullable Integer moduleSectionIndex,
                           @Nullable Integer sectionAssetIndex,
                           @Nullable Integer groupingAssetIndex) {
      indexPath.clear();
      if (moduleSectionIndex != null) {
        indexPath.push(moduleSectionIndex);

        if (sectionAssetIndex != null) {
          indexPath.push(sectionAssetIndex);

          if (groupingAssetIndex != null) {
            indexPath.push(groupingAssetIndex);
          }
        }
      }
      Debug.v("Set indices: %s", indexPath);
    }

    /**
     * Each of these getters returns -1 when the path is too shallow to hold that level, so callers
     * must check for -1 before using the value as a list index.
     */
    public int getModuleSectionIndex() {
      if (indexPath.size() > 0) {
        return indexPath.get(0);
      } else {
        Debug.v("Missing index for module section");
      }
      return -1;
    }

    public int getSectionAssetIndex() {
      if (indexPath.size() > 1) {
        return indexPath.get(1);
      } else {
        Debug.v("Missing index for module asset");
      }
      return -1;
    }

    public int getGroupingAssetIndex() {
      if (indexPath.size() > 2) {
        return indexPath.get(2);
      } else {
        Debug.v("Missing index for grouping asset");
      }
      return -1;
    }

    /**
     * Moves one step forward according to the current depth. A section passes through a depth-1
     * stop and a past-the-end asset index before the walk moves on to the next section.
     */
    @SuppressWarnings("ConstantConditions")
    public void incrementAssetIndex() {
      Debug.v("Current indices: %s", indexPath);

      int depth = indexPath.size();
      switch (depth) {
        // Trace for a grouping with 3 items: [0,1,2] is on the last item, so it pops to [0,1] and
        // increments to [0,2]; it then pushes 0 if asset 2 is also a grouping. From [0,1,0] the
        // step simply gives [0,1,1].
        case 3:
          // Increment grouping asset index or pop to the next section asset
          ModuleSectionAsset moduleSectionAsset = getModuleSectionAssetsOf(LearningModuleAsset.this).get(getModuleSectionIndex());
          ArrayList<AssetAssociation> moduleAssets = moduleSectionAsset.getSectionAssets();
          AssetAssociation assetAssociation = moduleAssets.get(getSectionAssetIndex());
          GroupingAssetAssociation groupingAssetAssociation = (GroupingAssetAssociation) assetAssociation;
          ArrayList<AssetAssociation> groupingAssetAssociations = groupingAssetAssociation.getGroupingAssetAssociations();
          if (getGroupingAssetIndex() == (groupingAssetAssociations.size() - 1)) {
            indexPath.pop();
          }
          indexPath.push(indexPath.pop() + 1);
          // A following grouping asset is entered at its first item, as in the depth 2 case.
          if (indexPath.size() == 2 && getSectionAssetIndex() < moduleAssets.size() &&
              moduleAssets.get(getSectionAssetIndex()) instanceof GroupingAssetAssociation) {
            indexPath.push(0);
          }
          break;
        case 2:
          // Increment section asset index or pop to the next module section
          moduleSectionAsset = getModuleSectionAssetsOf(LearningModuleAsset.this).get(getModuleSectionIndex());
          moduleAssets = moduleSectionAsset.getSectionAssets();
          // The equality check runs before the increment, so with 3 assets [0,2] becomes [0,3],
          // the past-the-end position. The next call then turns [0,3] into [1], the following
          // section.
          if (getSectionAssetIndex() == moduleAssets.size()) {
            indexPath.pop();
            indexPath.push(indexPath.pop() + 1);
          } else {
            indexPath.push(indexPath.pop() + 1);

            // Push first asset in Grouping Asset if present
            int moduleAssetIndex = getSectionAssetIndex();
            if (moduleAssetIndex < moduleAssets.size() &&
                moduleAssets.get(moduleAssetIndex) instanceof GroupingAssetAssociation) {
              indexPath.push(0);
            }
          }
          break;
        case 1:
          // Start the section's assets or move to the next module section
          if (getModuleSectionIndex() < getModuleSectionAssetsOf(LearningModuleAsset.this).size()) {
            indexPath.push(0);

            // Push first asset in Grouping Asset if after Module Section
            moduleSectionAsset = getModuleSectionAssetsOf(LearningModuleAsset.this).get(getModuleSectionIndex());
            moduleAssets = moduleSectionAsset.getSectionAssets();
            assetAssociation = moduleAssets.get(getSectionAssetIndex());
            if (assetAssociation instanceof GroupingAssetAssociation) {
              indexPath.push(0);
            }
          } else {
            indexPath.push(indexPath.pop() + 1);
          }
          break;
        case 0:
          // Start Assets
          indexPath.push(0);
          break;
      }

      Debug.v("Updated indices: %s", indexPath);
    }

    @SuppressWarnings("ConstantConditions")
    public void decrementAssetIndex() {
      Debug.v("Current indices: %s", indexPath);

      int depth = indexPath.size();
      switch (depth) {
        // For example, from [0,2,0], where asset 1 is a grouping of 4 items, the path becomes
        // [0,1,3]. From [0,0,0] it pops back to the section stop [0].
        case 3:
          // Decrement grouping asset index or pop to asset index
          if (getGroupingAssetIndex() != 0) {
            indexPath.push(indexPath.pop() - 1);
          } else {
            indexPath.pop();
            int moduleAssetIndex = getSectionAssetIndex();
            if (moduleAssetIndex == 0) {
              indexPath.pop();
            } else {
              ArrayList<AssetAssociation> moduleAssets = getModuleSectionAssetsOf(LearningModuleAsset.this).get(getModuleSectionIndex()).getSectionAssets();
              AssetAssociation assetAssociation = moduleAssets.get(moduleAssetIndex - 1);
              indexPath.push(indexPath.pop() - 1);

              // Push last asset in Grouping Asset if present
              if (assetAssociation instanceof GroupingAssetAssociation) {
                ArrayList<AssetAssociation> groupingAssetAssociations = ((GroupingAssetAssociation) assetAssociation).getGroupingAssetAssociations();
                indexPath.push(groupingAssetAssociations.size() - 1);
              }
            }
          }
          break;
        case 2:
          // Decrement asset index or pop to module section
          int moduleAssetIndex = getSectionAssetIndex();
          if (moduleAssetIndex == 0) {
            indexPath.pop();
          } else {
            ArrayList<AssetAssociation> moduleAssets = getModuleSectionAssetsOf(LearningModuleAsset.this).get(getModuleSectionIndex()).getSectionAssets();
            AssetAssociation assetAssociation = moduleAssets.get(moduleAssetIndex - 1);
            indexPath.push(indexPath.pop() - 1);

            // Push last asset in Grouping Asset if present
            if (assetAssociation instanceof GroupingAssetAssociation) {
              ArrayList<AssetAssociation> groupingAssetAssociations = ((GroupingAssetAssociation) assetAssociation).getGroupingAssetAssociations();
              indexPath.push(groupingAssetAssociations.size() - 1);
            }
          }
          break;
        case 1:
          // Decrement module section index or pop to the start
          int moduleSectionIndex = getModuleSectionIndex();
          if (moduleSectionIndex > 0) {
            ModuleSectionAsset moduleSection = getModuleSectionAssetsOf(LearningModuleAsset.this).get(moduleSectionIndex - 1);
            indexPath.push(indexPath.pop() - 1);
            indexPath.push(moduleSection.getSectionAssets().size());
          } else {
            indexPath.pop();
          }
          break;
      }

      Debug.v("Updated indices: %s", indexPath);
    }
  }
}
