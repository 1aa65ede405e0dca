// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served by Maven Central): an
// ImageView that shows its image fitted into the view; the stand-in does not zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Unlike the real PhotoView, this stub has no AttributeSet constructors for inflation from
     * XML.
     */
    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
