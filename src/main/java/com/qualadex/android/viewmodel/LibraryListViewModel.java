/*
 * Builds six library tabs for a pair of tag assets: all, video, audio, articles, images and
 * series. All matching library assets are loaded into the first tab, and each one is then copied
 * into the type tab it matches. setArguments must be called before doWork, because the load and
 * every tab use the stored tags, which are null until then. Each tab label gets its item count
 * added. Each TabData keeps its own sort choice, and getTaggableAtPosition uses it to read the
 * list forwards or backwards.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Locale;

public class LibraryListViewModel extends BaseViewModel<ArrayList<LibraryListViewModel.TabData>> {

    /**
     * Tag pair that filters the library load; it is also copied into every TabData.
     */
    private TagAsset mPrimaryTagAsset;
    private TagAsset mSecondaryTagAsset;

    public void setArguments(final TagAsset primaryTagAsset,
                             final TagAsset secondaryTagAsset) {
        mPrimaryTagAsset = primaryTagAsset;
        mSecondaryTagAsset = secondaryTagAsset;
    }

    @Override
    public ArrayList<TabData> doWork(@NonNull final Context context) {
        // The order of these adds fixes indices 0 to 5, which the split below uses directly, so
        // reordering them would send assets to the wrong tabs.
        final ArrayList<TabData> tabData = new ArrayList<>();

        // The 'All' tab passes 0 as its icon, meaning no drawable resource.
        tabData.add(new TabData(context.getString(R.string.all), 0, mPrimaryTagAsset, mSecondaryTagAsset));
        tabData.add(new TabData(context.getString(R.string.video), R.drawable.ic_asset_description_video, mPrimaryTagAsset, mSecondaryTagAsset));
        tabData.add(new TabData(context.getString(R.string.audio), R.drawable.ic_asset_description_audio, mPrimaryTagAsset, mSecondaryTagAsset));
        tabData.add(new TabData(context.getString(R.string.articles), R.drawable.ic_asset_description_topic, mPrimaryTagAsset, mSecondaryTagAsset));
        tabData.add(new TabData(context.getString(R.string.images), R.drawable.ic_asset_description_image, mPrimaryTagAsset, mSecondaryTagAsset));
        tabData.add(new TabData(context.getString(R.string.series), R.drawable.ic_asset_description_series, mPrimaryTagAsset, mSecondaryTagAsset));

        // Load 'All' assets from database
        tabData.get(0).assets = AssetHelper.loadLibraryTaggableAssets(context, mPrimaryTagAsset, mSecondaryTagAsset, null);
        // Split assets to their corresponding tabs
        for (Taggable taggable : tabData.get(0).assets) {
            // Type strings must match exactly; assets of any other type appear only in 'All'.
            switch (taggable.getType()) {
                case "Attachment":
                    // An asset whose type is "Attachment" must be an AttachmentAsset, or this cast
                    // throws ClassCastException.
                    AttachmentAsset attachmentAsset = (AttachmentAsset) taggable;

                    // Checks run in the order video, audio, image and the first match wins. An
                    // attachment whose content type matches none of them stays only in 'All'.
                    if (MediaHelper.isMediaTypeVideo(attachmentAsset.getContentContentType())) {
                        tabData.get(1).assets.add(taggable);
                    } else if (MediaHelper.isMediaTypeAudio(attachmentAsset.getContentContentType())) {
                        tabData.get(2).assets.add(taggable);
                    } else if (MediaHelper.isMediaTypeImage(attachmentAsset.getContentContentType())) {
                        tabData.get(4).assets.add(taggable);
                    }
                    break;
                case "Topic":
                    // Topics go to index 3 (articles) and decks to index 5 (series).
                    tabData.get(3).assets.add(taggable);
                    break;
                case "Deck":
                    tabData.get(5).assets.add(taggable);
                    break;
            }
        }

        // Add count for each tab text in parenthesis
        setupTabTexts(tabData);

        return tabData;
    }

    /**
     * Runs after the split, so the counts match the final lists; a tab labelled "X" holding 3
     * assets becomes "X (3)". Locale.US keeps the digits ASCII whatever the device locale, and
     * calling this twice would add a second count.
     */
    private void setupTabTexts(@NonNull final ArrayList<TabData> tabData) {
        for (TabData tab : tabData) {
            tab.tabText = String.format(Locale.US, "%s (%d)", tab.tabText, tab.assets.size());
        }
    }

    /**
     * Per-tab state: label, icon, tag pair, sort options, selected sort and the tab's asset list,
     * all as public mutable fields.
     */
    public static class TabData {

        public String tabText;

        @DrawableRes
        public int tabIcon;

        public TagAsset primaryTagAsset;

        public TagAsset secondaryTagAsset;

        /**
         * Double-brace initialization makes an anonymous ArrayList subclass holding A_Z then Z_A.
         */
        public final ArrayList<String> sortOptions = new ArrayList<String>() {
            {
                add(SortType.A_Z);
                add(SortType.Z_A);
            }
        };

        /**
         * Defaults to A_Z, which reads assets in their stored order.
         */
        @SortType
        public String selectedSortType = SortType.A_Z;

        /**
         * Assets stay in load order and are never re-sorted here; Z_A only changes how they are
         * read.
         */
        public ArrayList<Taggable> assets = new ArrayList<>();

        public TabData(@NonNull final String tabText,
                       @DrawableRes final int tabIcon,
                       @NonNull final TagAsset primaryTagAsset,
                       @NonNull final TagAsset secondaryTagAsset) {
            this.tabText = tabText;
            this.tabIcon = tabIcon;
            this.primaryTagAsset = primaryTagAsset;
            this.secondaryTagAsset = secondaryTagAsset;
        }

        /**
         * Maps a display position to a list index, mirroring it under Z_A: with 5 assets, position
         * 0 reads index 4 and position 4 reads index 0. A position outside the list throws
         * IndexOutOfBoundsException.
         */
        public Taggable getTaggableAtPosition(int position) {
            if (SortType.Z_A.equals(selectedSortType)) {
                position = assets.size() - position - 1;
            }
            return assets.get(position);
        }

        /**
         * Lint checks that selectedSortType holds one of these two strings; SOURCE retention drops
         * the annotation at compile time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @StringDef({SortType.A_Z, SortType.Z_A})
        public @interface SortType {
            String A_Z = "A - Z";
            String Z_A = "Z - A";
        }
    }
}
