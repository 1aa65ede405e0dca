package com.qualadex.android.model;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A plain holder that is neither parcelable nor stored here. Equality is based on every field.
 */
public class SavedSearch {

    // *********************************************************************************************
    // Instance Variables
    // *********************************************************************************************

    public int id;
    public int categoryId;
    public String name;
    public String assetDestination;
    public boolean owned;
    public String extraString;

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************

    /**
     * Creates a saved search with only its ID set.
     *
     * @param id ID of the saved search
     */
    public SavedSearch(int id) {
        this.id = id;
    }

    /**
     * categoryId, owned and extraString keep their defaults of 0, false and null.
     */
    public SavedSearch(int id, String name, String destination) {
        this.id = id;
        this.name = name;
        this.assetDestination = destination;
    }

    // *********************************************************************************************
    // Instance Methods
    // *********************************************************************************************
    /**
     * Compares all fields of two saved searches.
     *
     * @param o The object to compare to.
     * @return If two savedSearches are the same or not
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) { return true; }

        // Uses instanceof, so a subclass instance can be equal to a SavedSearch.
        if (!(o instanceof SavedSearch)) { return false; }

        SavedSearch other = (SavedSearch) o;

        // hashCode uses the same fields, so equal searches have equal hashes. This matters
        // when they are used in hash-based collections.
        return (other.id == this.id &&
                other.categoryId == this.categoryId &&
                Objects.equals(other.name, this.name) &&
                Objects.equals(other.assetDestination, this.assetDestination) &&
                (other.owned == this.owned) &&
                Objects.equals(other.extraString, this.extraString));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, categoryId, name, assetDestination, owned, extraString);
    }
}
