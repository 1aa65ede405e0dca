/*
 * Shows one-time onboarding tips in a PopupWindow and records which were shown in the default
 * shared preferences. checkForTour decides from three key families, a per-step shown flag, the
 * highest step shown and a finished flag, each formatted with the tour name and an owner (the
 * active user id or the install-wide value). isTourEnabled reads the finished flags and
 * clearUniqueKeys removes one user's keys. createTip builds the tip view, which is shown later
 * through the decor view's message queue.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashMap;

/**
 * Onboarding tours: numbered tool-tip steps, each shown once, next to the view tagged with the
 * anchor tag (or centred without one). A step after step 0 only shows once an earlier step of its
 * tour was shown. A step with an action has a button that opens the action's destination; once
 * such a step was shown the tour counts as finished for {@link #isTourEnabled}.
 * Per-user tours record their steps for the active user, others for the install.
 */
public class TourHelper {

    /**
     * Filled with tour name, step and owner: tour "home", step 2, user 7 gives
     * "pref_tour_home_step_2_7".
     */
    private static final String PREF_STEP_SHOWN = "pref_tour_%1$s_step_%2$d_%3$s";
    private static final String PREF_FINISHED = "pref_tour_%1$s_finished_%2$s";
    private static final String PREF_LAST_STEP = "pref_tour_%1$s_last_step_%2$s";

    /**
     * Install-wide keys use this in place of a user id.
     */
    private static final String ALL_USERS = "all";

    /**
     * Same as the overload below, without a completion callback.
     */
    public static void checkForTour(@NonNull Context context, @NonNull String tourName, @Nullable String title, @Nullable String text,
                                    @Nullable NavigationItemAsset action, @Nullable String anchorTag, boolean perUser, int step) {
        checkForTour(context, null, tourName, title, text, action, anchorTag, perUser, step);
    }

    /**
     * Shows the step if it is due.
     *
     * @param onCompleted - Run when the shown step is dismissed; not run when the step is not shown.
     */
    public static void checkForTour(@NonNull Context context, @Nullable Runnable onCompleted, @NonNull String tourName, @Nullable String title,
                                    @Nullable String text, @Nullable NavigationItemAsset action, @Nullable String anchorTag, boolean perUser, int step) {
        // A popup needs an activity window; for other or finishing contexts nothing is shown or
        // recorded.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        Activity activity = (Activity) context;
        String owner = perUser ? String.valueOf(UserHelper.getActiveUser(context)) : ALL_USERS;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stepKey = String.format(PREF_STEP_SHOWN, tourName, step, owner);
        // -1 means no step of this tour was shown for this owner yet.
        int lastStep = preferences.getInt(String.format(PREF_LAST_STEP, tourName, owner), -1);

        // Skips a step already shown, or any later step before one was shown. Asking step 1 first
        // skips it unrecorded, so it can still show after step 0; step 3 shows after step 0
        // without needing steps 1 and 2.
        if (preferences.getBoolean(stepKey, false) || (step > 0 && lastStep < 0)) {
            return;
        }
        // The step is recorded before the popup is posted, so a popup that never appears still
        // counts as shown. The last step keeps the maximum: showing 2 then 1 keeps 2, the bound
        // clearUniqueKeys loops to.
        preferences.edit()
                .putBoolean(stepKey, true)
                .putInt(String.format(PREF_LAST_STEP, tourName, owner), Math.max(lastStep, step))
                .apply();
        // The tour is finished as soon as a step with an action is shown, not when its button is
        // tapped.
        if (action != null) {
            preferences.edit().putBoolean(String.format(PREF_FINISHED, tourName, owner), true).apply();
        }

        View root = activity.getWindow().getDecorView();
        // The anchor is searched by tag in the whole decor view; without a tag or match the tip is
        // centred.
        View anchor = TextUtils.isEmpty(anchorTag) ? null : root.findViewWithTag(anchorTag);
        PopupWindow popupWindow = createTip(activity, title, text, action);
        // Runs onCompleted on any dismissal: the button, an outside touch or back.
        popupWindow.setOnDismissListener(() -> {
            if (onCompleted != null) {
                onCompleted.run();
            }
        });
        // The window may not be attached yet when a fragment asks in onResume.
        root.post(() -> {
            // Without a window token the window is not attached and showing the popup would fail;
            // the step stays recorded anyway.
            if (activity.isFinishing() || root.getWindowToken() == null) {
                return;
            }
            // An anchor that exists but is hidden also gets the centred tip.
            if (anchor != null && anchor.isShown()) {
                popupWindow.showAsDropDown(anchor);
            } else {
                popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
            }
        });

        // Tracked when the step is recorded, before the posted popup is shown.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_name), tourName);
        properties.put(context.getString(R.string.property_title), title == null ? "" : title);
        Analytics.trackEvent(context.getString(R.string.event_viewed_tour), properties);
    }

    /**
     * A tour is enabled until the user finished it.
     *
     * @param resourceId - Resource of the screen asking; the tour runs on any.
     */
    public static boolean isTourEnabled(@NonNull Context context, @NonNull String tourName, int resourceId) {
        // Either the active user's or the install-wide finished flag ends the tour.
        String owner = String.valueOf(UserHelper.getActiveUser(context));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return !preferences.getBoolean(String.format(PREF_FINISHED, tourName, owner), false)
                && !preferences.getBoolean(String.format(PREF_FINISHED, tourName, ALL_USERS), false);
    }

    /**
     * Forgets the steps the user saw, so the tour runs again.
     */
    public static void clearUniqueKeys(@NonNull Context context, @NonNull String tourName, int userId) {
        // Only this user's keys are removed; install-wide keys stay, so tours that are not per
        // user are not reset.
        String owner = String.valueOf(userId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        int lastStep = preferences.getInt(String.format(PREF_LAST_STEP, tourName, owner), -1);
        // Removes step flags 0 to the highest shown; with no recorded last step (-1) the loop
        // removes none.
        for (int step = 0; step <= lastStep; step++) {
            editor.remove(String.format(PREF_STEP_SHOWN, tourName, step, owner));
        }
        editor.remove(String.format(PREF_LAST_STEP, tourName, owner))
                .remove(String.format(PREF_FINISHED, tourName, owner))
                .apply();
    }

    @NonNull
    private static PopupWindow createTip(@NonNull Activity activity, @Nullable String title, @Nullable String text, @Nullable NavigationItemAsset action) {
        // The same padding is used on all four sides.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.user_onboarding_tooltip_horizontal_padding);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundResource(R.drawable.tooltip_bubble);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextAppearance(androidx.appcompat.R.style.TextAppearance_AppCompat_Title);
        layout.addView(titleView);
        TextView textView = new TextView(activity);
        textView.setText(text);
        layout.addView(textView);
        Button button = new Button(activity);
        // Labelled with the action's name when it has one, else the got-it string.
        button.setText(action != null && !TextUtils.isEmpty(action.getName()) ? action.getName() : activity.getString(R.string.got_it));
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Focusable, so back and touches outside close it.
        PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        button.setOnClickListener(v -> {
            // The popup closes first; a step without a destination only closes.
            popupWindow.dismiss();
            if (action != null && !TextUtils.isEmpty(action.getNavigationDestination())) {
                FragmentFactory.setFragment(activity, action);
            }
        });
        return popupWindow;
    }
}
