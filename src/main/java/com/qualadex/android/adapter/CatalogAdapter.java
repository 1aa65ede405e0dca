/*
 * Shows a catalog as one flat list in which every section contributes a header row followed by one
 * row per page it holds. updateData swaps in the section list and redraws the list.
 * getItemViewType and onBindViewHolder then map each adapter position back to its section and, for
 * non-header rows, its page, by walking the sections in order. Header rows are drawn by
 * CatalogSectionItemHolder and page rows by CatalogPageItemHolder, both through the bind signature
 * in DataBinder. A section whose id is 0 gets a highlighted page style and also decides which
 * headers show a divider.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.qualadex.android.Callback;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ItemHolder> {

	/**
	 * View type codes. A position gets TYPE_CATALOG_PAGE only when getCatalogPageAsset finds a
	 * page there; every other position is treated as a section header.
	 */
	private static final int TYPE_CATALOG_PAGE = 1;
	private static final int TYPE_CATALOG_SECTION = 2;

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final Callback mCallback;

	/**
	 * Null until updateData runs. While it is null, getItemCount reports zero, so the position
	 * lookups, which iterate this list without a null check, are not reached.
	 */
	private ArrayList<CatalogSectionAsset> mCatalogSectionAssets = null;

	/**
	 * The callback may be null; it is only handed on to each holder's bind.
	 */
	public CatalogAdapter(@NonNull final Context context, @Nullable final Callback callback) {
		Debug.v();

		mContext = context;
		mCallback = callback;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the page shown at a flat position, or null when that position is a section header or
	 * past the end. Each section first takes one slot for its header (the ++ before the check),
	 * then a block of page slots. With section A holding 2 pages and B holding 1, the rows are 0 A
	 * header, 1-2 A pages, 3 B header, 4 B page. Position 2 gives startIndex 1 and A's page 1.
	 * Position 3 passes A with totalIndex 3, then the header increment makes it 4 > 3, so the loop
	 * breaks and null comes back.
	 */
	private CatalogPageAsset getCatalogPageAsset(final int position) {
		int totalIndex = 0;
		for (CatalogSectionAsset catalogSectionAsset : mCatalogSectionAssets) {
			if (++totalIndex > position) {
				break;
			}
			int startIndex = totalIndex;
			int returnIndex = totalIndex + catalogSectionAsset.getCatalogPageAssets().size();
			if (returnIndex > position) {
				return catalogSectionAsset.getCatalogPageAssets().get(position - startIndex);
			}
			totalIndex = returnIndex;
		}
		return null;
	}

	/**
	 * Returns the section that owns a flat position, including its header row. It adds 1 plus the
	 * page count per section until the running total passes the position. With the same A (2
	 * pages) and B (1 page), position 2 stops at A with a total of 3, and position 3 moves on to B
	 * with a total of 5. Past the last row it returns null.
	 */
	private CatalogSectionAsset getCatalogSectionAsset(final int position) {
		int totalIndex = 0;
		for (CatalogSectionAsset catalogSectionAsset : mCatalogSectionAssets) {
			totalIndex += (1 + catalogSectionAsset.getCatalogPageAssets().size());
			if (totalIndex > position) {
				return catalogSectionAsset;
			}
		}
		return null;
	}

	@Override
	public int getItemCount() {
		// Counts one header row per section plus each of its pages, the same layout both lookups
		// assume.
		int itemCount = 0;
		if (mCatalogSectionAssets != null) {
			for (CatalogSectionAsset asset : mCatalogSectionAssets) {
				itemCount += 1;
				itemCount += asset.getCatalogPageAssets().size();
			}
		}
		return itemCount;
	}

	@Override
	public int getItemViewType(final int position) {
		return (getCatalogPageAsset(position) != null) ? TYPE_CATALOG_PAGE : TYPE_CATALOG_SECTION;
	}

	/**
	 * Keeps a reference to the given list rather than copying it. notifyDataSetChanged makes every
	 * visible row rebind against it.
	 */
	public void updateData(@NonNull final ArrayList<CatalogSectionAsset> catalogSectionAssets) {
		Debug.v();

		mCatalogSectionAssets = catalogSectionAssets;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull final ItemHolder holder, final int position) {
		Debug.v();

		// The page argument is null for header rows. Only the section holder copes with that, so
		// the holder created for this position's view type must match the row.
		holder.bind(
				mContext,
				getCatalogPageAsset(position),
				getCatalogSectionAsset(position),
				mCatalogSectionAssets,
				mCallback
		);
	}

	@NonNull
	@Override
	public ItemHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		Debug.v();

		switch (viewType) {
			case TYPE_CATALOG_PAGE: {
				return new CatalogPageItemHolder(mLayoutInflater.inflate(R.layout.item_catalog_page, parent, false));
			}

			case TYPE_CATALOG_SECTION: {
				return new CatalogPageItemHolder.CatalogSectionItemHolder(mLayoutInflater.inflate(R.layout.item_catalog_section, parent, false));
			}

			// This should never be called
			default: {
				// Fallback for a view type outside the two codes: a bare View whose bind does
				// nothing.
				return new ItemHolder(new View(mContext)) {
					@Override
					public void bind(
							@NonNull final Context context,
							@Nullable final CatalogPageAsset catalogPageAsset,
							@NonNull final CatalogSectionAsset catalogSectionAsset,
							@NonNull final ArrayList<CatalogSectionAsset> catalogSectionAssets,
							@Nullable final Callback callback
					) {
					}
				};
			}
		}
	}

	/**
	 * Shared bind contract, so onBindViewHolder can give every holder the same arguments: the
	 * row's page (null on headers), its section, the full section list and the optional callback.
	 */
	public interface DataBinder {
		void bind(
				@NonNull final Context context,
				@Nullable final CatalogPageAsset catalogPageAsset,
				@NonNull final CatalogSectionAsset catalogSectionAsset,
				@NonNull final ArrayList<CatalogSectionAsset> catalogSectionAssets,
				@Nullable final Callback callback
		);
	}

	public static abstract class ItemHolder extends RecyclerView.ViewHolder implements DataBinder {
		public ItemHolder(@NonNull final View view) {
			super(view);
		}
	}

	/**
	 * Binds one page row: its text, its icon, its action button, a style chosen by whether its
	 * section id is 0, and the tap that opens the page.
	 */
	public static class CatalogPageItemHolder extends ItemHolder {

		@NonNull
		CardView card;

		@NonNull
		ImageView heroImage;

		@NonNull
		ImageView icon;

		@NonNull
		TextView title;

		@NonNull
		TextView description;

		@NonNull
		TextView tryFree;

		@NonNull
		MaterialButton buttonAction;

		public CatalogPageItemHolder(@NonNull final View itemView) {
			super(itemView);

			Debug.v();

			card = itemView.findViewById(R.id.card_view);
			heroImage = itemView.findViewById(R.id.hero_image);
			icon = itemView.findViewById(R.id.icon);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			tryFree = itemView.findViewById(R.id.try_free);
			buttonAction = itemView.findViewById(R.id.button_action);
		}

		@Override
		public void bind(
				@NonNull final Context context,
				@Nullable final CatalogPageAsset catalogPageAsset,
				@NonNull final CatalogSectionAsset catalogSectionAsset,
				@NonNull final ArrayList<CatalogSectionAsset> catalogSectionAssets,
				@Nullable final Callback callback
		) {
			Debug.v("catalogSectionAsset: %s", catalogSectionAsset);

			// One map of the page id and title, stored under both the add-on and the source keys
			// plus a source type, is shared by both action-button listeners and by the card tap
			// below. catalogPageAsset is used here with no null check, so this holder must only
			// receive page rows.
			final HashMap<String, String> properties = new HashMap<>();
			properties.put(context.getString(R.string.property_add_on_id), String.valueOf(catalogPageAsset.getId()));
			properties.put(context.getString(R.string.property_add_on_name), catalogPageAsset.getTitle());
			properties.put(context.getString(R.string.property_source_id), String.valueOf(catalogPageAsset.getId()));
			properties.put(context.getString(R.string.property_source_name), catalogPageAsset.getTitle());
			properties.put(context.getString(R.string.property_source_type), context.getString(R.string.value_catalog_home_page));

			// Set title
			title.setText(catalogPageAsset.getTitle());

			// Set description
			String shortDescription = "";
			// A null description is replaced by an empty string before HTML parsing.
			if (catalogPageAsset.getShortDescription() != null) {
				shortDescription = catalogPageAsset.getShortDescription();
			}
			description.setText(Html.fromHtml(shortDescription, Html.FROM_HTML_MODE_LEGACY));

			// Set icon
			Glide.with(context).clear(icon);
			// Together with the Glide clear above, this drops any image or pending load left over
			// from the row this reused holder last showed. An empty icon URL therefore leaves the
			// icon blank.
			icon.setImageDrawable(null);
			if (!TextUtils.isEmpty(catalogPageAsset.getIconUrl())) {
				Glide.with(context).load(catalogPageAsset.getIconUrl()).into(icon);
			}

			// Set action button
			long currentTime = System.currentTimeMillis();
			// CatalogHelper decides whether to show the button at all and whether it acts as an
			// open button; the open check also receives the current time. The try-free label
			// appears only in the add form. It uses the page's prefix when that is non-empty and
			// the default string otherwise.
			boolean displayActionButton = CatalogHelper.displayActionButton(catalogPageAsset);
			boolean displayActionButtonAsOpenButton = CatalogHelper.displayActionButtonAsOpenButton(catalogPageAsset, currentTime);
			Debug.v("displayActionButton: %b, displayActionButtonAsOpenButton: %b", displayActionButton, displayActionButtonAsOpenButton);
			if (displayActionButton) {
				buttonAction.setVisibility(View.VISIBLE);
				if (displayActionButtonAsOpenButton) {
					tryFree.setVisibility(View.GONE);
				} else {
					tryFree.setVisibility(View.VISIBLE);
					String tryFrText = context.getString(R.string.catalog_text_try_free);
					if (!TextUtils.isEmpty(catalogPageAsset.getEnableButtonPrefix())) {
						tryFrText = catalogPageAsset.getEnableButtonPrefix();
					}
					tryFree.setText(tryFrText);
				}
			} else {
				buttonAction.setVisibility(View.GONE);
				tryFree.setVisibility(View.GONE);
			}

			// Hero image and card, action view settings
			int margin = 0;
			// Section id 0 gets the highlighted style: a margin_14 margin, an optional hero image,
			// a colored card with white text, and white-backed buttons. Every other section resets
			// these to margin 0, no hero image and black text. The reset matters because holders
			// are reused across both kinds of section. The margin is written into the card's
			// FrameLayout.LayoutParams, so the card's parent must be a FrameLayout.
			if (catalogSectionAsset.getId() == 0) {
				Debug.v("page recommended");
				margin = context.getResources().getDimensionPixelSize(R.dimen.margin_14);

				// Hero image
				Glide.with(context).clear(heroImage);
				if (!TextUtils.isEmpty(catalogPageAsset.getHeroImageUrl())) {
					heroImage.setVisibility(View.VISIBLE);
					heroImage.setImageResource(0);
					Glide.with(context).load(catalogPageAsset.getHeroImageUrl()).into(heroImage);
				} else {
					heroImage.setVisibility(View.GONE);
				}

				// Card
				card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.nav_item_5));
				title.setTextColor(ContextCompat.getColor(context, R.color.white));
				description.setTextColor(ContextCompat.getColor(context, R.color.white));

				// Action view
				if (displayActionButton) {
					if (displayActionButtonAsOpenButton) {
						buttonAction.setText(context.getString(R.string.catalog_button_open));
						buttonAction.setTextColor(ContextCompat.getColor(context, R.color.nav_item_5));
						buttonAction.setIconResource(0);
						buttonAction.setBackgroundResource(R.drawable.btn_catalog_white);
						buttonAction.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerOpen(context, catalogPageAsset, properties));
					} else {
						String buttonText = context.getString(R.string.catalog_button_add);
						if (!TextUtils.isEmpty(catalogPageAsset.getEnableButtonText())) {
							buttonText = catalogPageAsset.getEnableButtonText();
						}
						buttonAction.setText(buttonText);
						buttonAction.setTextColor(ContextCompat.getColor(context, R.color.nav_item_5));
						buttonAction.setIconResource(R.drawable.icon_catalog_add);
						buttonAction.setIconTintMode(PorterDuff.Mode.SRC_ATOP);
						buttonAction.setIconTintResource(R.color.nav_item_5);
						buttonAction.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
						buttonAction.setIconSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_14));
						buttonAction.setBackgroundResource(R.drawable.btn_catalog_white);
						buttonAction.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerAdd(context, catalogPageAsset, properties));
						// tryFree is visible only in the add form, so its color is set only on
						// this branch.
						tryFree.setTextColor(ContextCompat.getColor(context, R.color.white));
					}
				}
			} else {
				Debug.v("page available");
				// Hero image
				heroImage.setVisibility(View.GONE);
				heroImage.setImageResource(0);
				// Card
				card.setCardBackgroundColor(null);
				title.setTextColor(ContextCompat.getColor(context, R.color.black));
				description.setTextColor(ContextCompat.getColor(context, R.color.black));
				// Action view
				if (displayActionButton) {
					if (displayActionButtonAsOpenButton) {
						buttonAction.setText(R.string.catalog_button_open);
						buttonAction.setTextColor(ContextCompat.getColor(context, R.color.nav_item_5));
						buttonAction.setIconResource(0);
						buttonAction.setBackgroundResource(R.drawable.btn_nav_item_five_outline);
						buttonAction.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerOpen(context, catalogPageAsset, properties));
					} else {
						String buttonText = context.getString(R.string.catalog_button_add);
						if (!TextUtils.isEmpty(catalogPageAsset.getEnableButtonText())) {
							buttonText = catalogPageAsset.getEnableButtonText();
						}
						buttonAction.setText(buttonText);
						buttonAction.setTextColor(ContextCompat.getColor(context, R.color.white));
						buttonAction.setIconResource(R.drawable.icon_catalog_add);
						buttonAction.setIconTintMode(PorterDuff.Mode.SRC_ATOP);
						buttonAction.setIconTintResource(R.color.white);
						buttonAction.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
						buttonAction.setIconSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_14));
						buttonAction.setBackgroundResource(R.drawable.btn_nav_item_5);
						buttonAction.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerAdd(context, catalogPageAsset, properties));
						tryFree.setTextColor(ContextCompat.getColor(context, R.color.black));
					}
				}
			}

			((FrameLayout.LayoutParams) card.getLayoutParams()).setMargins(margin, margin, margin, margin);

			// Set click listener on item
			card.setOnClickListener(view -> {
				Debug.v();

				// Tapping the card navigates to this page through a NavigationItemAsset. Its
				// destination is "catalog_page", its resource id is the page id, and its extra
				// bundle carries the shared property map. The context is cast to Activity, so the
				// adapter must be created with an Activity context.
				NavigationItemAsset item = new NavigationItemAsset();
				item.setNavigationDestination("catalog_page");
				item.setResourceId(catalogPageAsset.getId());
				item.getExtraBundle().putSerializable("bundle_extra_analytics_source_catalog_home_screen", properties);
				FragmentFactory.setFragment((Activity) context, item);
			});
		}

		/**
		 * Binds a header row: the section title, plus a divider whose visibility depends on the
		 * section's id and its place in the list.
		 */
		public static class CatalogSectionItemHolder extends ItemHolder {

			@NonNull
			TextView header;

			@NonNull
			View divider;

			public CatalogSectionItemHolder(@NonNull final View itemView) {
				super(itemView);

				Debug.v();

				header = itemView.findViewById(R.id.header);
				divider = itemView.findViewById(R.id.divider);
			}

			@Override
			public void bind(
					@NonNull final Context context,
					@Nullable final CatalogPageAsset catalogPageAsset,
					@NonNull final CatalogSectionAsset catalogSectionAsset,
					@NonNull final ArrayList<CatalogSectionAsset> catalogSectionAssets,
					@Nullable final Callback callback
			) {
				Debug.v();

				// indexOf gives the first equal entry in the full list, or -1 when the section is
				// not found, in which case only the id check decides the divider.
				int position = catalogSectionAssets.indexOf(catalogSectionAsset);
				// Hide divider for the recommended section and the section right after it
				boolean setDivider = (catalogSectionAsset.getId() != 0);
				if (position == 1 && catalogSectionAssets.size() > 0 && catalogSectionAssets.get(0).getId() == 0) {
					setDivider = false;
				}
				// Header
				header.setText(catalogSectionAsset.getTitle());
				// Divider
				divider.setVisibility(setDivider ? View.VISIBLE : View.GONE);
			}
		}
	}
}
