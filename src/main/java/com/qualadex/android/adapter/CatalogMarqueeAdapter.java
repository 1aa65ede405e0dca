/*
 * Binds each marquee asset to one slide showing an icon, a title, an image and an HTML
 * description, one slide per list entry in order. The adapter keeps the list it was given and
 * reads it on every count and bind.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageMarqueeAsset;

import java.util.ArrayList;

public class CatalogMarqueeAdapter extends RecyclerView.Adapter<CatalogMarqueeAdapter.SlideHolder> {

	ArrayList<CatalogPageMarqueeAsset> mMarqueeAssets;
	Context mContext;

	public CatalogMarqueeAdapter(@NonNull final Context context, @NonNull final ArrayList<CatalogPageMarqueeAsset> marqueeAssets) {
		mContext = context;
		mMarqueeAssets = marqueeAssets;
		Debug.v("mMarqueeAssets: %s", mMarqueeAssets);
	}

	@Override
	public int getItemCount() {
		return mMarqueeAssets.size();
	}

	@Override
	public void onBindViewHolder(@NonNull final SlideHolder holder, final int position) {
		CatalogPageMarqueeAsset marqueeAsset = mMarqueeAssets.get(position);

		// Clearing each Glide target and its drawable first stops a reused slide from keeping the
		// previous slide's icon or image. An empty URL leaves that view blank.
		Glide.with(mContext).clear(holder.icon);
		holder.icon.setImageDrawable(null);
		if (!TextUtils.isEmpty(marqueeAsset.getIconUrl())) {
			Glide.with(mContext).load(marqueeAsset.getIconUrl()).into(holder.icon);
		}

		holder.title.setText(marqueeAsset.getTitle());

		Glide.with(mContext).clear(holder.image);
		holder.image.setImageDrawable(null);
		if (!TextUtils.isEmpty(marqueeAsset.getImageUrl())) {
			Glide.with(mContext).load(marqueeAsset.getImageUrl()).into(holder.image);
		}

		// A null description is replaced by an empty string before HTML parsing.
		String shortDescription = "";
		if (marqueeAsset.getDescription() != null) {
			shortDescription = marqueeAsset.getDescription();
		}
		holder.description.setText(Html.fromHtml(shortDescription, Html.FROM_HTML_MODE_LEGACY));
	}

	@NonNull
	@Override
	public SlideHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		// Passing the parent supplies layout params, while attachToRoot false leaves attaching the
		// view to RecyclerView.
		return new SlideHolder(LayoutInflater.from(mContext).inflate(R.layout.marquee_slide_item, parent, false));
	}

	/**
	 * Holds the four child views, looked up once per inflated slide, so binding does no view
	 * searches.
	 */
	public static class SlideHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;
		ImageView image;
		TextView description;

		public SlideHolder(@NonNull final View itemView) {
			super(itemView);

			icon = itemView.findViewById(R.id.icon);
			title = itemView.findViewById(R.id.title);
			image = itemView.findViewById(R.id.image);
			description = itemView.findViewById(R.id.description);
		}
	}
}
