/*
 * Holds one tap point, tests it against the rectangle of a HotspotAsset, and serializes itself
 * with Gson through toString.
 */
package com.qualadex.android.model;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * The point a user tapped on a hotspot image, in the pixel space of the hotspot asset (its own
 * width, not the displayed one). Stored as raw answer data; toString() writes the JSON that
 * FlashcardState reads back with a plain Gson.
 * JSON keys chosen: x, y.
 */
public class HotspotEntry {

    private int x;
    private int y;

    /**
     * Gives Gson a constructor to call before it sets x and y.
     */
    public HotspotEntry() {}

    public HotspotEntry(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * True when the point lies inside the hotspot rectangle, edges included. No hotspot means no
     * correct area, so the answer is wrong.
     */
    public boolean isAnsweredCorrectly(@Nullable HotspotAsset hotspot) {
        // The bounds are normalised with min and max, so corner order does not matter: with
        // x1=120, x2=40, y1=30 and y2=90, a tap at (40,90) is correct and a tap at (39,50) is not.
        return hotspot != null
                && x >= Math.min(hotspot.getX1(), hotspot.getX2()) && x <= Math.max(hotspot.getX1(), hotspot.getX2())
                && y >= Math.min(hotspot.getY1(), hotspot.getY2()) && y <= Math.max(hotspot.getY1(), hotspot.getY2());
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
}
