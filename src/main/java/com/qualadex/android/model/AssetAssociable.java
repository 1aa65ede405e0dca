/*
 * Lets an asset report the association that places it beside another asset: its order, button
 * text, where it sits on the A side, how it is shown and the associated asset's id. Only order and
 * button text can be set through it.
 */
package com.qualadex.android.model;

/**
 * An asset that can be shown as the B side of an asset association (a button or an embed next to
 * a question, rationale or topic). The values come from the asset_associations join.
 */
public interface AssetAssociable {

    int getAssetAssociationOrder();

    void setAssetAssociationOrder(int order);

    String getAssetAssociationButtonText();

    void setAssetAssociationButtonText(String buttonText);

    /**
     * @return Where the association sits on the A side, e.g. "question" or "rationale".
     */
    String getAssetAssociationAssetAContext();

    /**
     * @return How the association is shown, e.g. "embed_before".
     */
    String getAssetAssociationDisplayType();

    /**
     * @return Id of the associated asset.
     */
    int getAssetId();
}
