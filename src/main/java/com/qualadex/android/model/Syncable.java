package com.qualadex.android.model;

/**
 * Anything that is synced with the backend and can carry notes, bookmarks and highlights.
 */
public interface Syncable {

    /**
     * @return Server id of the item.
     */
    int getId();

    /**
     * @return Asset type name, e.g. "Topic"; null when the class declares none.
     */
    String getType();

    /**
     * @return Whether the item is marked deleted.
     */
    boolean isDeleted();

    /**
     * @return Whether text of the item may be highlighted.
     */
    boolean isHighlightable();
}
