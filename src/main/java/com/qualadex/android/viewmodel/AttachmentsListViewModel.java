/*
 * Builds the rows of an attachments list for a navigation item, in one of two modes chosen by the
 * item's extra bundle. With category ids, each attachment loaded for those categories becomes one
 * row with its owned flag, in load order. Otherwise, attachments for the item's resource id are
 * sorted into owned rows first, then one section per available purchase order. Each section is
 * headed by a row that holds only the order, giving a flat list with inline headers.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class AttachmentsListViewModel extends BaseViewModel<ArrayList<AttachmentsListViewModel.AttachmentHolder>> {

    /**
     * Bundle key for an int array of category ids; when present and non-empty, it switches doWork
     * to the category mode.
     */
    public static final String EXTRA_ATTACHMENTS_CATEGORY_IDS = "extra_attachments_category_ids";

    /**
     * One list row: an attachment row carries attachmentAsset, a section header carries only
     * purchaseOrderAsset, and owned is true for rows the user has free or premium access to.
     */
    public static class AttachmentHolder {
        public PurchaseOrderAsset purchaseOrderAsset;
        public AttachmentAsset attachmentAsset;
        public boolean owned;
    }

    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Must be called before doWork, which reads this item's extra bundle and resource id.
     */
    public void setNavigationItemAsset(@NonNull NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public ArrayList<AttachmentHolder> doWork(@NonNull Context context) {
        final ArrayList<AttachmentHolder> attachmentHolders = new ArrayList<>();
        final long startTime = System.currentTimeMillis();
        final ArrayList<AttachmentAsset> attachmentAssets;
        final int[] categoryIds = mNavigationItemAsset.getExtraBundle().getIntArray(EXTRA_ATTACHMENTS_CATEGORY_IDS);
        if (categoryIds != null && categoryIds.length != 0) {
            // This branch adds each loaded attachment as it is, with no media type check and no
            // sections.
            attachmentAssets = AssetHelper.loadSupportedAttachmentsForCategories(context, categoryIds);
            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                final AttachmentHolder attachmentHolder = new AttachmentHolder();
                attachmentHolder.attachmentAsset = attachmentAsset;
                attachmentHolder.owned = attachmentAsset.isPurchaseOrderFree(context) || attachmentAsset.isPurchaseOrderPremiumPurchased();
                attachmentHolders.add(attachmentHolder);
            }
            Debug.v("Loading attachments time: %dms", (System.currentTimeMillis() - startTime));
        } else {
            final PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getInstance(context).getPurchaseData();
            Debug.v("Loading purchase receipts time: %dms", (System.currentTimeMillis() - startTime));
            final long startAttachmentTime = System.currentTimeMillis();
            attachmentAssets =
                    AssetHelper.loadAttachmentsForCategoryTypeId(context, mNavigationItemAsset.getResourceId());
            Debug.v("Attachments: %s", attachmentAssets);
            Debug.v("Loading attachment time: %dms", (System.currentTimeMillis() - startAttachmentTime));

            final ArrayList<AttachmentHolder> ownedAttachmentHolders = new ArrayList<>();

            // One section per available purchase order, in the order getPurchaseData returns them;
            // section i collects the unowned attachments of order i.
            final int sections = purchaseData.availableOrderAssets.size();
            Debug.v("sections: %d", sections + 1);
            final ArrayList<ArrayList<AttachmentHolder>> sectionsHolders = new ArrayList<>();
            for (int i = 0; i < sections; ++i) {
                sectionsHolders.add(new ArrayList<AttachmentHolder>());
            }

            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                Debug.v("attachment: %s", attachmentAsset.getName());
                // Attachments whose content type MediaHelper does not support are left out of both
                // the owned rows and the sectioned rows.
                if (!MediaHelper.isSupportedMediaType(attachmentAsset.getContentContentType())) {
                    continue;
                }
                if (attachmentAsset.isPurchaseOrderFree(context) || attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                    final AttachmentHolder attachmentHolder = new AttachmentHolder();
                    attachmentHolder.attachmentAsset = attachmentAsset;
                    attachmentHolder.owned = true;
                    ownedAttachmentHolders.add(attachmentHolder);
                    Debug.v("Attachment is purchased.");
                } else {
                    // An unowned attachment goes to the first order whose attachment ids contain
                    // it, and the labelled break stops the search there. An attachment in several
                    // orders therefore appears once, and one in no order is dropped.
                    loop:
                    {
                        for (int section = 0; section < sections; ++section) {
                            final PurchaseOrderAsset purchaseOrderAsset = purchaseData.availableOrderAssets.get(section);
                            if (ArrayUtils.contains(purchaseOrderAsset.getAttachmentIds(), attachmentAsset.getId())) {
                                final AttachmentHolder attachmentHolder = new AttachmentHolder();
                                attachmentHolder.attachmentAsset = attachmentAsset;
                                attachmentHolder.purchaseOrderAsset = purchaseOrderAsset;
                                attachmentHolder.owned = false;
                                sectionsHolders.get(section).add(attachmentHolder);
                                Debug.v("Attachment belongs to %s", purchaseOrderAsset.getName());
                                break loop;
                            }
                        }
                    }
                }
            }
            // Join our sections back into a single list, and set header values as required
            attachmentHolders.addAll(ownedAttachmentHolders);
            // Empty sections get no header. Worked example: orders A and B, with x owned, y only
            // in B, z in A and B, and w in none, give x, header A, z, header B, y.
            for (int i = 0; i < sections; ++i) {
                if (sectionsHolders.get(i).size() <= 0) {
                    continue;
                }
                final PurchaseOrderAsset purchaseOrderAsset = purchaseData.availableOrderAssets.get(i);
                AttachmentHolder attachmentHolder = new AttachmentHolder();
                attachmentHolder.purchaseOrderAsset = purchaseOrderAsset;
                attachmentHolders.add(attachmentHolder);
                attachmentHolders.addAll(sectionsHolders.get(i));
            }
        }
        return attachmentHolders;
    }
}
