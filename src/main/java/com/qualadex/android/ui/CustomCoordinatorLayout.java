/*
 * Adds the screen's action controls to a coordinator layout and routes taps back to the host
 * through ViewActions. setupMenu must run first: it stores the type, group and host, builds the
 * views once, reloads the group's items and sets what is visible. Until then the update methods do
 * nothing, because they check for missing views. setSyncableAsset and syncUi store the asset, its
 * navigation item and the mirrored views. The FAB popup and onMenuItemSelected then use these to
 * toggle a bookmark or open a note before forwarding the choice to the host.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.dialog.NoteDialogFragment;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * Coordinator layout with the screen's actions: a floating action button and a bottom toolbar
 * with a primary (next/done) and a secondary (associated asset) button.
 * <ul>
 * <li>Menu type 1: the button runs the primary action (e.g. search).</li>
 * <li>Menu type 2: the button opens the menu of the navigation group.</li>
 * <li>Menu type 3: the toolbar, plus the group menu button when a group is given.</li>
 * </ul>
 * Menu items "create_bookmark" and "create_note" act on the synced asset here; every chosen item
 * is also handed to {@link ViewActions#onMenuItemSelected}, with the group name in its extra
 * bundle under "key_menu_name".
 */
public class CustomCoordinatorLayout extends CoordinatorLayout {

    public static final int MENU_TYPE_FAB = 1;
    public static final int MENU_TYPE_FAB_MENU = 2;
    public static final int MENU_TYPE_TOOLBAR = 3;

    private static final String DESTINATION_CREATE_BOOKMARK = "create_bookmark";
    private static final String DESTINATION_CREATE_NOTE = "create_note";

    /**
     * Actions of the screen that hosts the menu.
     */
    public interface ViewActions {
        void onButtonAssetTrayClick();

        void onButtonPrimaryClick();

        void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable);

        void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset);

        /**
         * @param eventName - Analytics event of the menu (a string resource).
         */
        void sendMenuAnalytics(int eventName);
    }

    /**
     * Null until setupMenu runs; every click path checks it before calling the host.
     */
    private ViewActions mViewActions;
    private int mMenuType;
    private String mMenuGroupName;
    /**
     * Refilled on each setupMenu. An item's index here is also its popup menu id.
     */
    private final ArrayList<NavigationItemAsset> mMenuItems = new ArrayList<>();

    /**
     * Null until setSyncableAsset. With no asset, the note item opens no dialog and the bookmark
     * toggle does nothing.
     */
    private Syncable mSyncableAsset;
    private NavigationItemAsset mNavigationItemAsset;
    private AssetAssociable mAssetAssociable;
    /**
     * These views come from syncUi. Their visibility is kept in step with the bookmark and note
     * state after menu actions.
     */
    private View mBookmarkView;
    private View mNoteView;

    private FloatingActionButton mFab;
    private LinearLayout mToolbar;
    private ImageButton mButtonPrimary;
    private MaterialButton mButtonSecondary;

    public CustomCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    public CustomCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the menu of the type for the host.
     *
     * @param menuType      - {@link #MENU_TYPE_FAB}, {@link #MENU_TYPE_FAB_MENU} or {@link #MENU_TYPE_TOOLBAR}.
     * @param menuGroupName - Name of the navigation group listed by the menu, or null.
     */
    public void setupMenu(int menuType, @Nullable String menuGroupName, @NonNull ViewActions viewActions) {
        Debug.v("menuType: %d, menuGroupName: %s", menuType, menuGroupName);
        mMenuType = menuType;
        mMenuGroupName = menuGroupName;
        mViewActions = viewActions;
        // createViews returns early after the first build, so calling setupMenu again reuses the
        // same views.
        createViews();

        // The list is cleared so a previous group's items never remain. A null or empty name, or
        // an unknown group, leaves it empty.
        mMenuItems.clear();
        if (!TextUtils.isEmpty(menuGroupName)) {
            NavigationGroupAsset group = AssetHelper.loadNavigationGroupByName(getContext(), menuGroupName);
            if (group != null) {
                mMenuItems.addAll(AssetHelper.loadNavigationItemsByGroupId(getContext(), group.getId(), null));
            }
        }

        boolean hasMenu = !mMenuItems.isEmpty();
        // Type 1 always shows the FAB; the other types show it only when the group has items. For
        // example, type 3 with a two-item group shows both the toolbar and the FAB, while type 2
        // with no items shows nothing.
        mFab.setVisibility(menuType == MENU_TYPE_FAB || hasMenu ? VISIBLE : GONE);
        mFab.setImageResource(menuType == MENU_TYPE_FAB ? R.drawable.icon_search : R.drawable.ic_fab_open);
        mToolbar.setVisibility(menuType == MENU_TYPE_TOOLBAR ? VISIBLE : GONE);
        // Both toolbar buttons start hidden until the host calls the update methods.
        mButtonPrimary.setVisibility(GONE);
        mButtonSecondary.setVisibility(GONE);
    }

    public void setToolbarVisibility(int visibility) {
        // Ignored before setupMenu has built the views.
        if (mToolbar != null) {
            mToolbar.setVisibility(visibility);
        }
    }

    public void updateButtonPrimary(@DrawableRes int iconResId, boolean enabled) {
        if (mButtonPrimary != null) {
            mButtonPrimary.setImageResource(iconResId);
            mButtonPrimary.setEnabled(enabled);
            mButtonPrimary.setVisibility(VISIBLE);
        }
    }

    public void updateButtonSecondary(@Nullable String text) {
        if (mButtonSecondary != null) {
            mButtonSecondary.setText(text);
            // Null or empty text hides the button, so a null association also hides it.
            mButtonSecondary.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Shows the secondary button for the associated asset, labelled with its button text.
     */
    public void updateButtonSecondary(@Nullable AssetAssociable assetAssociable) {
        mAssetAssociable = assetAssociable;
        String text = assetAssociable == null ? null : assetAssociable.getAssetAssociationButtonText();
        // HTML in the button text is reduced to plain text. For example, "<b>Open</b>" becomes
        // "Open".
        updateButtonSecondary(text == null ? null : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString());
    }

    public void setFabIcon(@DrawableRes int iconResId, int color) {
        if (mFab != null) {
            mFab.setImageResource(iconResId);
            mFab.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * @param syncableAsset       - The asset the menu items act on.
     * @param navigationItemAsset - The navigation item that opened the asset.
     * @param alternateAsset      - Not used by the menu items.
     */
    public void setSyncableAsset(@Nullable Syncable syncableAsset, @Nullable NavigationItemAsset navigationItemAsset, @Nullable Syncable alternateAsset) {
        // Only stored. The views registered through syncUi are not refreshed here.
        mSyncableAsset = syncableAsset;
        mNavigationItemAsset = navigationItemAsset;
    }

    /**
     * Lets a view of the content mirror a menu item: the bookmark view shows while the asset is
     * bookmarked.
     */
    public void syncUi(@NonNull String navigationDestination, @Nullable View sharedView) {
        // The bookmark branch needs no asset: isBookmarked is false for a null asset, so the view
        // is hidden. The note branch needs the asset; otherwise the view is neither stored nor
        // changed.
        if (DESTINATION_CREATE_BOOKMARK.equals(navigationDestination) && sharedView != null) {
            mBookmarkView = sharedView;
            mBookmarkView.setVisibility(isBookmarked() ? VISIBLE : GONE);
        } else if (DESTINATION_CREATE_NOTE.equals(navigationDestination) && sharedView != null && mSyncableAsset != null) {
            mNoteView = sharedView;
            mNoteView.setVisibility(AssetHelper.loadNoteState(getContext(), mSyncableAsset, null) != null ? VISIBLE : GONE);
        }
    }

    /**
     * Shows the annotation's title and content.
     *
     * @param text - The annotated text, shown when the annotation has no title.
     */
    public void showAnnotationOverlay(@NonNull AnnotationAsset annotationAsset, @Nullable String text) {
        // A null or empty title falls back to the given text.
        String title = TextUtils.isEmpty(annotationAsset.getTitle()) ? text : annotationAsset.getTitle();
        String content = annotationAsset.getContent();
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(content == null ? null : Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void createViews() {
        // mFab serves as the marker that all views exist, since they are always built together.
        if (mFab != null) {
            return;
        }
        Context context = getContext();
        int offset = getResources().getDimensionPixelSize(R.dimen.menu_offset_horizontal);

        mToolbar = new LinearLayout(context);
        mToolbar.setId(R.id.navigation_bar_menu);
        mToolbar.setOrientation(LinearLayout.HORIZONTAL);
        mToolbar.setGravity(Gravity.CENTER_VERTICAL);
        mToolbar.setPadding(offset, 0, offset, 0);
        mToolbar.setElevation(getResources().getDimension(R.dimen.menu_navigation_bar_elevation_button_action));
        mToolbar.setBackgroundColor(getResources().getColor(android.R.color.white, context.getTheme()));
        // The toolbar spans the full width at the bottom of the screen, with a fixed height.
        LayoutParams toolbarParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.menu_navigation_bar_height));
        toolbarParams.gravity = Gravity.BOTTOM;
        addView(mToolbar, toolbarParams);

        mButtonSecondary = new MaterialButton(context);
        mButtonSecondary.setId(R.id.button_action_secondary);
        mButtonSecondary.setBackgroundResource(R.drawable.menu_button_action_secondary);
        // Passes the association last given to updateButtonSecondary.
        mButtonSecondary.setOnClickListener(v -> {
            if (mViewActions != null) {
                mViewActions.onButtonSecondaryClick(mAssetAssociable);
            }
        });
        // A width of 0 with weight 1 gives the secondary button all the width the fixed square
        // primary button leaves.
        mToolbar.addView(mButtonSecondary, new LinearLayout.LayoutParams(0,
                getResources().getDimensionPixelSize(R.dimen.menu_navigation_bar_button_height), 1f));

        mButtonPrimary = new ImageButton(context);
        mButtonPrimary.setId(R.id.button_action_primary);
        mButtonPrimary.setBackgroundResource(R.drawable.menu_button_action_primary);
        mButtonPrimary.setOnClickListener(v -> {
            if (mViewActions != null) {
                mViewActions.onButtonPrimaryClick();
            }
        });
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.menu_navigation_bar_button_height);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        primaryParams.setMarginStart(offset);
        mToolbar.addView(mButtonPrimary, primaryParams);

        mFab = new FloatingActionButton(context);
        mFab.setId(R.id.button_fab);
        mFab.setOnClickListener(v -> onFabClick());
        LayoutParams fabParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fabParams.gravity = Gravity.BOTTOM | Gravity.END;
        fabParams.setMargins(offset, offset, offset, getResources().getDimensionPixelSize(R.dimen.menu_offset_vertical_fab));
        addView(mFab, fabParams);
    }

    private void onFabClick() {
        if (mViewActions == null) {
            return;
        }
        // In FAB mode there is no popup; a tap is the primary action.
        if (mMenuType == MENU_TYPE_FAB) {
            mViewActions.onButtonPrimaryClick();
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getContext(), mFab);
        Menu menu = popupMenu.getMenu();
        // Each item's id and order are its index i, which lets the click listener map the choice
        // back with get(itemId).
        for (int i = 0; i < mMenuItems.size(); i++) {
            NavigationItemAsset item = mMenuItems.get(i);
            // A bookmarked asset shows the bookmark item's active name, falling back to the plain
            // name when the active name is empty.
            String name = DESTINATION_CREATE_BOOKMARK.equals(item.getNavigationDestination()) && isBookmarked()
                    ? item.getActiveName() : item.getName();
            menu.add(Menu.NONE, i, i, TextUtils.isEmpty(name) ? item.getName() : name);
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            onMenuItemSelected(mMenuItems.get(menuItem.getItemId()));
            return true;
        });
        // The FAB shows the close icon while the popup is open, and dismissing it restores the
        // open icon.
        mFab.setImageResource(R.drawable.ic_fab_close);
        popupMenu.setOnDismissListener(menu1 -> mFab.setImageResource(R.drawable.ic_fab_open));
        popupMenu.show();
        // The menu analytics event is sent each time the popup is shown.
        mViewActions.sendMenuAnalytics(R.string.event_viewed_floating_action_screen);
    }

    private void onMenuItemSelected(@NonNull NavigationItemAsset item) {
        String destination = item.getNavigationDestination();
        // Bookmark and note items are acted on here first; every item, these included, is then
        // forwarded to the host.
        if (DESTINATION_CREATE_BOOKMARK.equals(destination)) {
            toggleBookmark();
        } else if (DESTINATION_CREATE_NOTE.equals(destination) && mSyncableAsset != null && getContext() instanceof FragmentActivity) {
            // Prefers the navigation item that opened the asset over the menu item itself.
            NavigationItemAsset navigationItemAsset = mNavigationItemAsset != null ? mNavigationItemAsset : item;
            NoteDialogFragment noteDialog = NoteDialogFragment.newInstance(navigationItemAsset,
                    AssetHelper.loadNoteState(getContext(), mSyncableAsset, null), mSyncableAsset, null);
            // A non-null note state from the dialog shows the note view; a null state hides it.
            noteDialog.setOnUpdateListener(noteState -> {
                if (mNoteView != null) {
                    mNoteView.setVisibility(noteState != null ? VISIBLE : GONE);
                }
            });
            noteDialog.show((FragmentActivity) getContext());
        }
        // Writes the group name into the item's bundle before forwarding, replacing any earlier
        // value.
        item.getExtraBundle().putString("key_menu_name", mMenuGroupName);
        mViewActions.onMenuItemSelected(item);
    }

    /**
     * Only topics and attachments carry a bookmark flag; any other asset reads as not bookmarked.
     */
    private boolean isBookmarked() {
        if (mSyncableAsset instanceof TopicAsset) {
            return ((TopicAsset) mSyncableAsset).isBookmarked();
        }
        if (mSyncableAsset instanceof AttachmentAsset) {
            return ((AttachmentAsset) mSyncableAsset).isBookmarked();
        }
        return false;
    }

    /**
     * Bookmarks the topic or attachment, or removes its bookmark.
     */
    private void toggleBookmark() {
        // The state is read before it is flipped. For example, if it was true, the asset is set to
        // false and the bookmark view is hidden.
        boolean bookmarked = isBookmarked();
        if (mSyncableAsset instanceof TopicAsset) {
            ((TopicAsset) mSyncableAsset).setBookmarked(!bookmarked);
        } else if (mSyncableAsset instanceof AttachmentAsset) {
            ((AttachmentAsset) mSyncableAsset).setBookmarked(!bookmarked);
        } else {
            // Other asset types are left unchanged, with no store update and no change to the
            // view.
            return;
        }
        BaseAsset source = mNavigationItemAsset;
        AssetHelper.updateBookmarkState(getContext(), mSyncableAsset, null, source, null, bookmarked);
        if (mBookmarkView != null) {
            // The view follows the new state, so an asset that was bookmarked now hides it.
            mBookmarkView.setVisibility(bookmarked ? GONE : VISIBLE);
        }
    }
}
