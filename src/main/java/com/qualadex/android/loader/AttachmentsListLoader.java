/*
 * Builds the rows of an attachments list for a navigation item on a background thread. When the
 * item's extra bundle carries category IDs, every supported attachment for those categories
 * becomes an owned row. Otherwise attachments for the item's resource ID are split by purchase
 * state. Purchased ones come first as owned rows. Then, for each available purchase order, a
 * header row holding only that order is followed by its unowned attachments. Each load's duration
 * is written to the debug log.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AttachmentsListLoader extends AsyncTaskLoader<ArrayList<AttachmentsAdapter.AttachmentHolder>> {

	public static final String EXTRA_ATTACHMENTS_CATEGORY_IDS = "extra_attachments_category_ids";

	private final NavigationItemAsset mNavigationItemAsset;

	public AttachmentsListLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
		super(context);

		Debug.v();

		mNavigationItemAsset = navigationItemAsset;
	}

	@Override
	protected void onStartLoading() {
		Debug.v();

		forceLoad();
	}

	/**
	 * Rows come in two kinds: attachment rows with attachmentAsset set, and, in the purchase-based
	 * path only, section headers that carry just purchaseOrderAsset. Code reading the result tells
	 * them apart by which of those fields is set.
	 */
	@Override
	public ArrayList<AttachmentsAdapter.AttachmentHolder> loadInBackground() {
		Debug.v();

		final Context context = getContext();
		ArrayList<AttachmentsAdapter.AttachmentHolder> attachmentHolders = new ArrayList<>();
		long t1, t2;

		t1 = System.currentTimeMillis();
		final Bundle bundle = mNavigationItemAsset.getExtraBundle();
		final int[] categoryIds = bundle.getIntArray(EXTRA_ATTACHMENTS_CATEGORY_IDS);
		// A null array and an empty array both fall through to the purchase-based path.
		if (categoryIds != null && categoryIds.length != 0) {
			List<AttachmentAsset> attachmentAssets = AssetHelper.loadSupportedAttachmentsForCategories(context, categoryIds);

			for (AttachmentAsset attachmentAsset : attachmentAssets) {
				AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
				attachmentHolder.attachmentAsset = attachmentAsset;
				attachmentHolder.owned = true;
				attachmentHolders.add(attachmentHolder);
			}

			t2 = System.currentTimeMillis();
			Debug.v("Loading attachments time: %dms", t2 - t1);
		}
		else {
			// The purchase data supplies both the purchased attachment IDs and the ordered list of
			// available orders that defines the sections.
			PurchaseOrderHelper.Data data = PurchaseOrderHelper.getInstance(context).getPurchaseData();
			t2 = System.currentTimeMillis();
			Debug.v("Loading purchase receipts time: %dms", t2 - t1);

			t1 = System.currentTimeMillis();
			final ArrayList<AttachmentAsset> attachments = AssetHelper.loadAttachmentsForCategoryTypeId(context, mNavigationItemAsset.getResourceId());
			Debug.v("Attachments: %s", attachments);
			t2 = System.currentTimeMillis();
			Debug.v("Loading attachment time: %dms", t2 - t1);

			ArrayList<AttachmentsAdapter.AttachmentHolder> result = new ArrayList<>();
			final ArrayList<AttachmentsAdapter.AttachmentHolder> purchasedAttachments = new ArrayList<>();

			// Add 1 to count for "Purchased" section.
			final int itemSectionCount = data.availableOrderAssets.size();
			final int totalSectionCount = 1 + itemSectionCount;
			Debug.v("sections: %d", totalSectionCount);

			// Prepare attachment sections.
			final ArrayList<ArrayList<AttachmentsAdapter.AttachmentHolder>> sectionItems = new ArrayList<>();
			// One bucket per available order, index-aligned with data.availableOrderAssets, so
			// bucket i can later be matched back to order i for its header.
			for (int i = 0; i < itemSectionCount; i++) {
				sectionItems.add(new ArrayList<>());
			}

			// Categorize attachments into sections against current purchases.
			for (AttachmentAsset attachment : attachments) {
				Debug.v("attachment: %s", attachment.getName());

				// Skip adding currently unsupported file attachments to lists.
				if (!MediaHelper.isSupportedMediaType(attachment.getContentContentType())) {
					continue;
				}

				// Check for purchased attachment first.
				if (data.purchasedAttachmentsIds.contains(attachment.getId())) {
					// Add to top of list for purchased attachments.
					AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
					attachmentHolder.attachmentAsset = attachment;
					attachmentHolder.owned = true;
					purchasedAttachments.add(attachmentHolder);
					Debug.v("Attachment is purchased.");
					continue;
				}

				// Apart from purchased attachments, all other sections are ordered.
				// We'll sort out attachments purchase for later usage.
				final ArrayList<PurchaseOrderAsset> purchaseOrderAssets = data.availableOrderAssets;
				// An attachment goes into the first order whose attachment IDs contain it, and
				// setting i to the list size ends the loop, so it never lands in two sections. For
				// example, if orders A and B both list ID 7, only A's section gets it. An
				// attachment that is neither purchased nor in any order is left out entirely.
				for (int i = 0; i < purchaseOrderAssets.size(); i++) {
					PurchaseOrderAsset purchaseOrderAsset = purchaseOrderAssets.get(i);

					if (ArrayUtils.contains(purchaseOrderAsset.getAttachmentIds(), attachment.getId())) {
						AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
						attachmentHolder.attachmentAsset = attachment;
						attachmentHolder.purchaseOrderAsset = purchaseOrderAsset;
						attachmentHolder.owned = false;
						sectionItems.get(i).add(attachmentHolder);
						Debug.v("Attachment belongs to %s", purchaseOrderAsset.getName());
						i = purchaseOrderAssets.size();
					}
				}
			}

			// Add purchased attachments as first section if available.
			result.addAll(purchasedAttachments);

			// Add list items for sectioned attachments that has children.
			for (int i = 0; i < sectionItems.size(); i++) {
				// Orders whose bucket stayed empty get no header, so a header is never shown
				// without rows beneath it.
				if (sectionItems.get(i).size() > 0) {
					PurchaseOrderAsset purchaseOrderAsset = data.availableOrderAssets.get(i);
					AttachmentsAdapter.AttachmentHolder purchaseItem = new AttachmentsAdapter.AttachmentHolder();
					purchaseItem.purchaseOrderAsset = purchaseOrderAsset;
					result.add(purchaseItem);
					result.addAll(sectionItems.get(i));
				}
			}
			// Example: purchased IDs {1}, orders A listing 2 and B listing nothing. The rows
			// become 1 (owned), header A, 2 (unowned), with no header for B.
			attachmentHolders = result;
		}

		return attachmentHolders;
	}

}
