/*
 * Builds the text for a countdown widget that shows a user's upcoming test date and the days left.
 * doWork parses the widget's JSON config for a user profile configuration id and loads that
 * configuration. It then reads the user's profile state entry for the configuration's column and
 * formats a message only if the stored date is still in the future. Any missing or invalid step in
 * this chain gives a null result, which callers receive instead of a string.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.WidgetCountdownConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Loads Countdown widget data
 */
public class CountdownViewModel extends BaseViewModel<String> {

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public String doWork(@NonNull Context context) {
        String string = null;

        String config = null;
        // config stays null when no widget is set or its config is empty, and that skips all
        // further work.
        if (mDashboardWidgetAsset != null && !TextUtils.isEmpty(mDashboardWidgetAsset.getConfig())) {
            config = mDashboardWidgetAsset.getConfig();
        }

        if (config != null) {
            // parse config
            int userProfileConfigId = 0;

            // A malformed config is ignored. The id stays 0 and the check below stops processing.
            try {
                WidgetCountdownConfig widgetCountdownConfig = AssetFactory.createAssetFromResponse(WidgetCountdownConfig.class, config);
                if (widgetCountdownConfig != null) {
                    userProfileConfigId = widgetCountdownConfig.user_profile_config;
                }
            } catch (Exception e) {
                // no-op
            }

            Debug.v("userProfileConfigId: %d", userProfileConfigId);
            // An id of 0 or below means no configuration was given.
            if (userProfileConfigId > 0) {
                // see if user profile configuration exists
                UserProfileConfigurationAsset userProfileConfigurationAsset = AssetHelper.loadUserProfileConfigurationAsset(context, userProfileConfigId);
                Debug.v("userProfileConfigurationAsset: %s", userProfileConfigurationAsset);

                if (userProfileConfigurationAsset != null) {
                    // see if user profile state entry exists
                    UserProfileStateEntry userProfileStateEntry = AssetHelper.loadUserProfileStateEntry(context, userProfileConfigurationAsset.getUserProfileColumnName());
                    Debug.v("userProfileStateEntry: %s", userProfileStateEntry);
                    if (userProfileStateEntry != null) {

                        // see if test date is upcoming
                        Date testDate = userProfileStateEntry.getValueAsDate();
                        if (testDate != null) {
                            Date currentDate = new Date();
                            currentDate.setTime(System.currentTimeMillis());
                            // Requires the date to be strictly after now, so a date equal to the
                            // current millisecond counts as past.
                            boolean isTestDateUpcoming = currentDate.before(testDate);
                            Debug.v("isTestDateUpcoming: %b", isTestDateUpcoming);
                            if (isTestDateUpcoming) {
                                // convert date to desired format
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                String dateString = simpleDateFormat.format(testDate);

                                // get days from now until test date
                                long diff = testDate.getTime() - currentDate.getTime();
                                // The conversion truncates partial days, and the increment then
                                // rounds up. A test 36 hours away gives 1 then 2, and one 10 hours
                                // away gives 0 then 1.
                                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                days++;
                                Debug.v("days: %s, dateString: %s", days, dateString);

                                // The singular unit is used only when days is exactly 1. The
                                // arguments fill in the widget name, the formatted date, the count
                                // and the unit.
                                string = context.getString(R.string.addon_widget_test_date, mDashboardWidgetAsset.getName(), dateString, days, context.getString(days == 1 ? R.string.day : R.string.days));
                            }
                        }
                    }
                }
            }
        }

        Debug.v("string: %s", string);
        return string;
    }
}
