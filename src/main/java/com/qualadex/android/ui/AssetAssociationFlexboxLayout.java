/*
 * Renders a row of buttons for the asset associations that match a given context string and
 * display as buttons, in their association order. setAssociations clears the existing children,
 * then filters and sorts the input. It adds resource-id properties to audio/video attachments
 * before building each button. Each button opens its association and then calls the optional
 * listener. The layout hides itself when no button results.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AssetAssociationFlexboxLayout extends FlexboxLayout {

    /**
     * Called from a button's click handler after Utils.openAssetAssociation has been invoked for
     * the same item.
     */
    public interface AssetAssociableClickedListener {
        void onAssetAssociableClicked(AssetAssociable assetAssociable);
    }

    public AssetAssociationFlexboxLayout(Context context) {
        super(context);
        Debug.v();
    }

    public AssetAssociationFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Debug.v();
    }

    public AssetAssociationFlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Debug.v();
    }

    /**
     * Each call discards all earlier buttons, so repeated calls replace the row rather than append
     * to it. Matches are collected into a new list, leaving the assets argument unsorted.
     */
    public void setAssociations(@NonNull final ArrayList<AssetAssociable> assets, @NonNull final String context, int resourceId, @Nullable final AssetAssociableClickedListener listener) {
        Debug.v();

        removeAllViews();

        ArrayList<AssetAssociable> associables = new ArrayList<>();
        for (AssetAssociable asset : assets) {
            String assetAContext = asset.getAssetAssociationAssetAContext();
            String displayType = asset.getAssetAssociationDisplayType();

            // Include associables with the same context (case-insensitive).
            // Include associables with button_after or no button display type.
            if (context.equalsIgnoreCase(assetAContext)
                && StringUtils.equalsAnyIgnoreCase(displayType, null, "button_after"))
            {
                // Kept only if the contexts match ignoring case and the display type is null or
                // "button_after". For context "Intro", an asset with context "intro" and a null
                // display type is kept. One with display type "button_before" is dropped, and so
                // is one with a null context.
                associables.add(asset);
            }
        }

        // Order the associables by their association order.
        associables.sort(Comparator.comparingInt(AssetAssociable::getAssetAssociationOrder));

        // List.sort is stable, so associables with equal order values keep their input order.
        for (final AssetAssociable associable : associables) {
            // Iterate the associables in the order we need to display them in.
            Debug.v("assetAssociable: %s", associable);

            // If attachment is audio/video, set additional source properties.
            if (associable instanceof AttachmentAsset) {
                AttachmentAsset attachmentAsset = (AttachmentAsset) associable;
                if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                    // The resource id is stored as its decimal string, for example 42 becomes
                    // "42", next to a fixed type value taken from string resources.
                    HashMap<String, String> properties = attachmentAsset.getSourceProperties();
                    properties.put(getContext().getString(R.string.property_av_resource_id), String.valueOf(resourceId));
                    properties.put(getContext().getString(R.string.property_av_resource_type), getContext().getString(R.string.value_asset_association));
                }
            }

            // Inflate button layout to render the button that will launch the asset association.
            View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.asset_association_button, this, false);
            // Inflated with attachToRoot false so the button's layout params come from this
            // layout; addView below attaches it.
            Button button = buttonView.findViewById(R.id.button);
            button.setText(associable.getAssetAssociationButtonText());
            // The lambda captures this iteration's associable and the listener. Opening the
            // content always happens before the listener is notified.
            button.setOnClickListener(v -> {
                // Attempt to launch asset association content.
                Utils.openAssetAssociation(getContext(), associable);
                // Notify if listener exists.
                if (listener != null) {
                    listener.onAssetAssociableClicked(associable);
                }
            });
            addView(buttonView);
        }

        // GONE when nothing matched, so an empty row takes no space.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
