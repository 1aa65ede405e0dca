/*
 * Settings screen for the daily study goal and its reminder, stacked as two ProfileSections by
 * onViewCreated. The goal row opens a NumberPickerDialog, and saving writes the value through
 * StudyGoalHelper, updates the row and logs an analytics event. The reminder section has an enable
 * switch and a time row that opens a MaterialTimePicker. StudyGoalHelper holds the goal, the
 * enabled flag and the time. The rows show copies of these, refreshed when a value is saved, and
 * the switch is refreshed again in onResume. Picking a time either schedules the notification, if
 * the switch is on, or turns the switch on.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.NumberPickerDialog;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateFormatUtils;

public class StudyGoalFragment extends BaseFragment {

    /**
     * Created by createRemindersSection during onViewCreated. onResume and the time picker's
     * listener both rely on it already existing.
     */
    private ProfileSectionDefaultItem mEnableReminders;

    public StudyGoalFragment() {
    }

    public static StudyGoalFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);

        StudyGoalFragment fragment = new StudyGoalFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title is set in onCreate, before any view exists, because it does not depend
        // on the layout.
        setToolbarTitle(getString(R.string.daily_study_goal));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate view.
        mView = inflater.inflate(R.layout.fragment_study_goal, container, false);

        // Return inflated view.
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update enable reminders switch
        mEnableReminders.post(() -> mEnableReminders.setSwitchState(StudyGoalHelper.isNotificationEnabled(mContext)));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Configure sections.
        ViewGroup sections = view.findViewById(R.id.sections);
        // The order of the two addView calls puts the goal section above the reminders section.
        sections.addView(createGoalSection());
        sections.addView(createRemindersSection());
    }

    private View createGoalSection() {
        // Read once when the section is built. The picker is opened with this value.
        final int studyGoal = StudyGoalHelper.getUserStudyGoal(mContext);

        // Goal section.
        ProfileSection section = new ProfileSection(mContext);
        section.setTitle(getString(R.string.goal));

        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(mContext);
        item.setText(getString(R.string.number_of_questions));
        item.setDescription(String.valueOf(studyGoal));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onSwitchSelected(boolean checked) {
                // Not used.
            }

            @Override
            public void onInfoSelected() {
                // Not used.
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                // The save button's listener receives the dialog itself, which is cast back to
                // NumberPickerDialog to read the chosen number.
                NumberPickerDialog picker = new NumberPickerDialog(mContext, studyGoal, R.string.save_my_goal, (dialogInterface, i) -> {
                    NumberPickerDialog messageTypePicker = (NumberPickerDialog) dialogInterface;

                    // Update item value.
                    int newGoalValue = messageTypePicker.getValue();
                    // The row is updated, the goal is saved and the event is tracked, all before
                    // the dialog is dismissed manually below.
                    item.setDescription(String.valueOf(newGoalValue));

                    // Save study goal to user profile.
                    StudyGoalHelper.setUserStudyGoal(mContext, newGoalValue, true);

                    // Track the total new study goal
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(getString(R.string.property_number_of_questions), String.valueOf(newGoalValue));
                    Analytics.trackEvent(getString(R.string.event_set_study_goal), properties);

                    // Dismiss dialog.
                    dialogInterface.dismiss();
                });

                picker.show();
            }
        }, true, false, false);
        section.addItem(item);

        return section;
    }

    private View createRemindersSection() {
        // Reminders section.
        ProfileSection section = new ProfileSection(mContext);
        section.setTitle(getString(R.string.study_goal_reminder));

        mEnableReminders = new ProfileSectionDefaultItem(mContext);
        mEnableReminders.setText(getString(R.string.enable_reminders));
        mEnableReminders.setSwitchState(StudyGoalHelper.isNotificationEnabled(mContext));
        mEnableReminders.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onSwitchSelected(boolean checked) {
                // Check that notifications are enabled for the Study Goal channel.
                if (checked && !NotificationHelper.isStudyGoalChannelEnabled(mContext)) {
                    // Notifications are blocked for Study Goal channel. Keep the switch off.
                    mEnableReminders.setSwitchState(false);

                    // Prompt user to go to notification settings.
                    StudyGoalHelper.promptUserToEnableNotifications((Activity) mContext);
                } else {
                    // Track the reminders toggle.
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(getString(R.string.property_enabled), String.valueOf(checked));
                    Analytics.trackEvent(getString(R.string.event_toggled_study_goal_reminders), properties);
                }

                // Set status.
                StudyGoalHelper.setNotificationEnabled(mContext, checked);
            }

            @Override
            public void onInfoSelected() {
                // Not used.
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                // Not used.
            }
        }, false, false, false, true);
        section.addItem(mEnableReminders);

        // This Calendar only sets the row's first description. Each tap re-reads the time.
        Calendar calendar = StudyGoalHelper.getNotificationTime(mContext);
        final ProfileSectionDefaultItem reminderTime = new ProfileSectionDefaultItem(mContext);
        reminderTime.setText(getString(R.string.reminder_time));
        reminderTime.setDescription(getFormattedReminderTime(calendar, false));
        reminderTime.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onSwitchSelected(boolean checked) {
                // Not used.
            }

            @Override
            public void onInfoSelected() {
                // Not used.
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                // The time is read again on each tap, so the picker opens at the most recently
                // saved time.
                Calendar calendar = StudyGoalHelper.getNotificationTime(mContext);

                final MaterialTimePicker picker = new MaterialTimePicker.Builder()
                        .setTheme(R.style.TimePicker)
                        .setTitleText(R.string.study_goal_reminder_time)
                        .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                        .setMinute(calendar.get(Calendar.MINUTE))
                        .build();

                // The chosen time is saved first and then read back through StudyGoalHelper, so
                // the row shows the stored value.
                picker.addOnPositiveButtonClickListener(view -> {
                    // Update notification time.
                    StudyGoalHelper.setNotificationTime(mContext, picker.getHour(), picker.getMinute());

                    // Update the display.
                    Calendar notificationTime = StudyGoalHelper.getNotificationTime(mContext);
                    reminderTime.setDescription(getFormattedReminderTime(notificationTime, false));

                    // Check if reminders are enabled.
                    if (mEnableReminders.isSwitchChecked()) {
                        // Reminders are already enabled schedule the task.
                        StudyGoalHelper.schedulePushNotification(mContext);
                    } else {
                        // Reminders were disabled, enable them.
                        mEnableReminders.setSwitchState(true);
                    }

                    // Track the new reminder time.
                    HashMap<String, String> properties = new HashMap<>();
                    // The tracked time uses 24-hour format while the row uses 12-hour format. A
                    // time of 7:05 PM shows as "7:05 PM" and is tracked as "19:05".
                    properties.put(getString(R.string.property_time), getFormattedReminderTime(notificationTime, true));
                    Analytics.trackEvent(getString(R.string.event_set_study_goal_reminder_time), properties);
                });

                // The picker is shown through the fragment manager without a tag.
                picker.show(mFragmentManager, null);
            }
        }, true, false, false);
        section.addItem(reminderTime);

        return section;
    }

    /**
     * Returns the time in "HH:mm" when military is true, for example "07:30". Otherwise it uses
     * "h:mm a", giving "7:30 AM" with the AM/PM text of the default locale.
     */
    private String getFormattedReminderTime(Calendar calendar, boolean military) {
        String format;

        if (military) {
            format = "HH:mm";
        } else {
            format = "h:mm a";
        }

        return DateFormatUtils.format(calendar, format);
    }
}
