package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.qualadex.android.Debug;
import com.qualadex.android.R;

/**
 * User profile section item.
 */
public class ProfileSectionDefaultItem extends ProfileSectionItem {

    //region INITIALIZATION
    public ProfileSectionDefaultItem(@NonNull Context context) {
        super(context);
        init();
    }

    public ProfileSectionDefaultItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileSectionDefaultItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //endregion

    private void init() {
        Debug.v();

        // Every constructor runs this, so the child views that the setters look up exist from
        // construction onward.
        LayoutInflater.from(getContext()).inflate(R.layout.user_profile_section_item, this, true);
    }

    public boolean isSwitchChecked() {
        Debug.v();

        return ((SwitchMaterial) findViewById(R.id.section_item_switch)).isChecked();
    }

    public void setCustomColor(@ColorRes int color) {
        Debug.v();

        TextView text = findViewById(R.id.section_item_text);
        text.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Sets the additional description.
     *
     * @param description the description or null if not used
     */
    public void setDescription(@Nullable String description) {
        Debug.v("description: %s", description);

        TextView text = findViewById(R.id.section_item_description);
        text.setText(description);
    }

    /**
     * Sets the notification.
     *
     * @param notification       the item callback
     * @param itemClickable      the flag indicating the item is clickable
     * @param showArrowIndicator the flag indicating the arrow indicator should be visible
     * @param showInfoButton     the flag indicating the info button should be visible
     */
    public void setNotification(@NonNull ItemNotification notification, boolean itemClickable, boolean showArrowIndicator, boolean showInfoButton) {
        Debug.v("itemClickable: %b, arrowVisible: %b, infoVisible: %b", itemClickable, showArrowIndicator, showInfoButton);

        // When the switch flag is omitted, the switch stays as it is.
        setNotification(notification, itemClickable, showArrowIndicator, showInfoButton, false);
    }

    public void setProgressbar(boolean visible) {
        Debug.v();

        findViewById(R.id.section_item_progressbar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSwitchState(boolean checked) {
        Debug.v();

        ((SwitchMaterial) findViewById(R.id.section_item_switch)).setChecked(checked);
    }

    /**
     * Sets the text.
     *
     * @param text the text
     */
    public void setText(@Nullable String text) {
        Debug.v("text: %s", text);

        TextView textView = findViewById(R.id.section_item_text);
        textView.setText(text);
    }

    /**
     * Sets the notification.
     *
     * @param notification       the item callback
     * @param itemClickable      the flag indicating the item is clickable
     * @param showArrowIndicator the flag indicating the arrow indicator should be visible
     * @param showInfoButton     the flag indicating the info button should be visible
     * @param showSwitch         the flag indicating the switch should be visible
     */
    public void setNotification(@NonNull ItemNotification notification, boolean itemClickable, boolean showArrowIndicator, boolean showInfoButton, boolean showSwitch) {
        Debug.v("itemClickable: %b, arrowVisible: %b, infoVisible: %b, toggleVisible: %b", itemClickable, showArrowIndicator, showInfoButton, showSwitch);

        // Listeners are only ever set here and never cleared. Calling again with a false flag
        // leaves any earlier listener and visible view in place.
        if (itemClickable) {
            setOnClickListener(view -> {
                Debug.v();

                // The cast holds because this listener is only installed on this item.
                notification.onItemSelected((ProfileSectionDefaultItem) view);
            });
        }

        if (showArrowIndicator) {
            findViewById(R.id.section_item_arrow).setVisibility(View.VISIBLE);
        }

        if (showInfoButton) {
            View infoView = findViewById(R.id.section_item_info);
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(view -> {
                Debug.v();

                notification.onInfoSelected();
            });
        }

        // The switch's checked state can be read through isSwitchChecked even while the switch is
        // hidden.
        if (showSwitch) {
            SwitchMaterial switchView = findViewById(R.id.section_item_switch);

            switchView.setVisibility(VISIBLE);
            // The listener also fires when setSwitchState changes the value, so calling
            // setSwitchState after this reports the change through onSwitchSelected.
            switchView.setOnCheckedChangeListener((compoundButton, switchChecked) -> {
                Debug.v();

                notification.onSwitchSelected(switchChecked);
            });
        }
    }

    public interface ItemNotification {
        /**
         * Called when the info button is selected.
         */
        void onInfoSelected();

        /**
         * Called when the item is selected.
         *
         * @param itemView the item view
         */
        void onItemSelected(@NonNull ProfileSectionDefaultItem itemView);

        /**
         * Called when the switch value changes.
         *
         * @param isChecked true if the switch is on, false otherwise
         */
        void onSwitchSelected(boolean isChecked);
    }
}
