/*
 * Lists upgrade choices as tappable rows grouped under section headers, and reports the tapped
 * choice to a listener before closing. onCreate reads the catalog pages and a base-plan flag from
 * the arguments. onCreateDialog optionally adds a base-plan section holding one app-icon row, then
 * always adds a section with one row per catalog page. Both createItem overloads inflate the same
 * row layout and pass it to setupItem, which fills the text, wires the click and attaches the row.
 * A base-plan row reports null to the listener, while a catalog row reports its page.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageAsset;

import java.util.ArrayList;

public class UpgradePlanSectionDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Receives the chosen row; null means the base-plan row was tapped.
     */
    public interface ItemSelectedNotification {
        void onItemSelected(@Nullable CatalogPageAsset catalogPageAsset);
    }

    private static final String ARGS_CATALOG_PAGES = "args_catalog_pages";
    private static final String ARGS_BASE_PLAN = "args_base_plan";

    private ArrayList<CatalogPageAsset> mCatalogPageAssets;
    private boolean mBasePlan;
    /**
     * Optional; while it is null, tapping a row only closes the dialog.
     */
    private ItemSelectedNotification mItemSelectedNotification;

    /**
     * Dismisses in a way that does not throw if the host has already saved its state.
     */
    private void close() {
        Debug.v();

        dismissAllowingStateLoss();
    }

    /**
     * Base-plan row: the icon comes from a drawable resource, with no description and a null
     * asset.
     */
    private void createItem(@NonNull Context context, @NonNull ViewGroup itemSectionHolder, @DrawableRes int iconDrawableRes, @Nullable String title) {
        Debug.v();

        View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_upgrade_plan_item, itemSectionHolder, false);

        ImageView iconImageView = itemView.findViewById(R.id.icon);
        iconImageView.setImageResource(iconDrawableRes);

        setupItem(itemSectionHolder, itemView, title, null, null);
    }

    /**
     * Catalog row: Glide loads the icon only when the URL is non-empty; otherwise the layout's
     * default image stays.
     */
    private void createItem(@NonNull Context context, @NonNull ViewGroup itemSectionHolder, @Nullable String iconUrl,
                            @Nullable String title, @Nullable String description, @NonNull CatalogPageAsset catalogPageAsset) {
        Debug.v();

        View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_upgrade_plan_item, itemSectionHolder, false);

        ImageView iconImageView = itemView.findViewById(R.id.icon);
        if (!TextUtils.isEmpty(iconUrl)) {
            Glide.with(context).load(iconUrl).into(iconImageView);
        }

        setupItem(itemSectionHolder, itemView, title, description, catalogPageAsset);
    }

    /**
     * Both values go into the arguments, so they are restored with the fragment.
     */
    public static UpgradePlanSectionDialogFragment newInstance(@NonNull ArrayList<CatalogPageAsset> catalogPageAssets, boolean basePlan) {
        Debug.v();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_CATALOG_PAGES, catalogPageAssets);
        args.putBoolean(ARGS_BASE_PLAN, basePlan);

        UpgradePlanSectionDialogFragment upgradePlanSectionDialogFragment = new UpgradePlanSectionDialogFragment();
        upgradePlanSectionDialogFragment.setArguments(args);

        return upgradePlanSectionDialogFragment;
    }

    private void setupItem(@NonNull ViewGroup itemSectionHolder, @NonNull View item, @Nullable String title,
                           @Nullable String description, @Nullable CatalogPageAsset catalogPageAsset) {
        Debug.v();

        TextView titleTextView = item.findViewById(R.id.title);
        titleTextView.setText(title);
        TextView descriptionTextView = item.findViewById(R.id.description);
        // Parses the description as HTML in legacy mode; a null description becomes empty text
        // instead of passing null to fromHtml.
        descriptionTextView.setText(Html.fromHtml(description != null ? description : "", Html.FROM_HTML_MODE_LEGACY));

        // Notifies the listener first, then closes, so every row tap both reports its choice and
        // dismisses the dialog.
        item.setOnClickListener(view -> {
            Debug.v();

            if (mItemSelectedNotification != null) {
                mItemSelectedNotification.onItemSelected(catalogPageAsset);
            }

            close();
        });

        itemSectionHolder.addView(item);
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        int viewId = v.getId();
        if (viewId == R.id.btn_close) {
            close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCatalogPageAssets = args.getParcelableArrayList(ARGS_CATALOG_PAGES);
            // Defaults to false when absent, in which case no base-plan section is shown.
            mBasePlan = args.getBoolean(ARGS_BASE_PLAN);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Debug.v();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater dialogInflater = LayoutInflater.from(mContext);

        mDialogLayout = dialogInflater.inflate(R.layout.dialog_upgrade_plan_selection, null);
        mDialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);

        final ViewGroup upgradeOptionsHolder = mDialogLayout.findViewById(R.id.upgrade_options_holder);

        if (mBasePlan) {
            ViewGroup sectionHolder = (ViewGroup) dialogInflater.inflate(R.layout.dialog_upgrade_plan_section, upgradeOptionsHolder, false);

            final TextView sectionTitle = sectionHolder.findViewById(R.id.section_title);
            sectionTitle.setText(R.string.catalog_plan_selection_base_plan);

            final LinearLayout sectionItemHolder = sectionHolder.findViewById(R.id.section_holder);
            createItem(mContext, sectionItemHolder, R.mipmap.ic_launcher, getString(R.string.app_name));

            upgradeOptionsHolder.addView(sectionHolder);
        }

        // This section is added in every case, after the optional base-plan section, so it always
        // comes last.
        ViewGroup sectionHolder = (ViewGroup) dialogInflater.inflate(R.layout.dialog_upgrade_plan_section, upgradeOptionsHolder, false);

        final TextView sectionTitle = sectionHolder.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.catalog_user_profile);

        final LinearLayout sectionItemHolder = sectionHolder.findViewById(R.id.section_holder);
        // The catalog list must be non-null; an empty list gives a titled section with no rows.
        for (CatalogPageAsset catalogPageAsset : mCatalogPageAssets) {
            createItem(mContext, sectionItemHolder, catalogPageAsset.getIconUrl(),catalogPageAsset.getTitle(),
                    catalogPageAsset.getShortDescription(), catalogPageAsset);
        }

        upgradeOptionsHolder.addView(sectionHolder);

        dialogBuilder.setView(mDialogLayout);

        return dialogBuilder.create();
    }

    /**
     * Set this before a row is tapped; only the most recent listener is kept.
     */
    public void setOnItemSelectedNotification(@NonNull ItemSelectedNotification itemSelectedNotification) {
        Debug.v();

        mItemSelectedNotification = itemSelectedNotification;
    }
}
