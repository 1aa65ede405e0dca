/*
 * Hosts a titled group of profile rows: each constructor inflates the section layout into this
 * frame, and addItem appends ProfileSectionItem rows to its inner rows container, inflating a
 * divider before every row after the first. The title, content description and item checks all
 * look up views in that inflated layout, so init has to have run before any of them.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

/**
 * User profile section.
 */
public class ProfileSection extends FrameLayout {

    //region INITIALIZATION
    public ProfileSection(@NonNull Context context) {
        super(context);
        init();
    }

    public ProfileSection(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileSection(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //endregion

    public void addItem(@NonNull ProfileSectionItem item) {
        Debug.v();

        ViewGroup sectionRows = findViewById(R.id.section_items);

        int index = sectionRows.getChildCount();
        if (index > 0) {
            // Lay out a divider above every row except for the first.
            LayoutInflater.from(getContext()).inflate(
                    R.layout.user_profile_section_item_divider,
                    sectionRows,
                    true);
        }

        // The index counts dividers as well as rows: the first item gets item_row_0, the second
        // gets item_row_1, and the third gets item_row_3 because a divider sits between the first
        // two rows.
        item.setContentDescription("item_row_"+ index);

        sectionRows.addView(item);
    }

    /**
     * Checks if an items was added to the section.
     *
     * @return true if items were added, false otherwise
     */
    public boolean hasItems() {
        // Dividers are only inflated after a first row exists, so any child at all means at least
        // one item was added.
        boolean hasItems = ((ViewGroup) findViewById(R.id.section_items)).getChildCount() > 0;

        Debug.v("hasItems: %b", hasItems);

        return hasItems;
    }

    public void init() {
        Debug.v();

        LayoutInflater.from(getContext()).inflate(R.layout.user_profile_section, this, true);
    }

    /**
     * Descriptions go to the inner rows container, not to this frame.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        (((ViewGroup) findViewById(R.id.section_items))).setContentDescription(contentDescription);
    }

    /**
     * Sets the title.
     *
     * @param titleValue title
     */
    public void setTitle(@NonNull String titleValue) {
        Debug.v("title: %s", titleValue);

        TextView title = findViewById(R.id.section_title);

        title.setText(titleValue);
        title.setVisibility(VISIBLE);
    }
}
