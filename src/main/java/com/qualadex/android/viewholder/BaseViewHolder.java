/*
 * Common base for RecyclerView holders that bind a single asset, so an adapter can call bindAsset
 * on any holder without knowing its concrete type.
 */
package com.qualadex.android.viewholder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that binds one asset of any type; each subclass casts it to the type it shows.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * T is inferred from each call, so the compiler does not tie the asset type to the holder; an
     * implementation casts the asset itself.
     */
    public abstract <T> void bindAsset(@NonNull Context context, @NonNull T asset);
}
