/*
 * Creates an Android media-metrics TrackChangeEvent builder for the given track type.
 */
package androidx.media3.exoplayer.analytics;

import android.media.metrics.TrackChangeEvent;

public final class l1 {
    public static TrackChangeEvent.Builder a(int i) {
        return new TrackChangeEvent.Builder(i);
    }
}
