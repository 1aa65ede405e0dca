/*
 * Fallback holder whose bindAsset ignores the asset, so the item view passed in is shown exactly
 * as it was created.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Holder for rows an adapter has no view for: it shows nothing.
 */
public class DefaultViewHolder extends BaseViewHolder {

    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public <T> void bindAsset(@NonNull Context context, @NonNull T asset) {
        // nothing to show
    }
}
