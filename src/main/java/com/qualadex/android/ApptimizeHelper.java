/*
 * Turns the user's A/B test enrollment, as reported by Apptimize.getTestInfo, into settings stored
 * as product vars. Every value getter goes through getVariantKey, which joins the test name and
 * the enrolled variant name into a product var key. The getter then reads that var with the
 * AssetHelper.loadProductVar overload of the needed type. A value therefore exists only when both
 * the enrollment and the var exist. getAllApptimizeValues instead returns the raw map from test
 * name to variant, and it queries Apptimize afresh on every call.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTestInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that depend on the A/B tests the user is enrolled in. Each value belongs to one test;
 * for an enrolled user it is the product var named "&lt;test&gt;_&lt;enrolled variant&gt;", and
 * outside the test it is the default (off, 0 or null).
 */
public class ApptimizeHelper {

    /**
     * Test names exactly as Apptimize reports them. Each one is both the key looked up in
     * getTestInfo and the prefix of its product var key.
     */
    private static final String TEST_SHARE_FREE_TRIAL = "share_free_trial";
    private static final String TEST_ALTERNATE_DASHBOARD_NAV = "alternate_dashboard_nav";
    private static final String TEST_ALTERNATE_HOME_DASHBOARD = "alternate_home_dashboard";
    private static final String TEST_START_WIDGET_FLASHCARDS = "start_widget_flashcards";
    private static final String TEST_TRIAL_EXPERIMENT = "trial_experiment";
    private static final String TEST_WELCOME_OFFER_UPGRADE_SCREEN = "welcome_offer_upgrade_screen";
    private static final String TEST_ITEM_DELIVERY = "item_delivery";

    public static boolean enableShareFreeTrial(@NonNull Context context) {
        String key = getVariantKey(TEST_SHARE_FREE_TRIAL);
        // Not enrolled, or enrolled with no such var, both give false. A stored value counts as
        // true only as "true" (any case) or "1", as AssetHelper.loadProductVar parses it.
        return key != null && AssetHelper.loadProductVar(context, key, false);
    }

    /**
     * @return - Id of the navigation group to use for the bottom navigation, or 0.
     */
    public static int getAlternateDashboardNav(@NonNull Context context) {
        String key = getVariantKey(TEST_ALTERNATE_DASHBOARD_NAV);
        // Example: a user enrolled with variant "b" reads the var "alternate_dashboard_nav_b". A
        // missing var, or text that is not an integer, gives 0, the same as not being enrolled.
        return key == null ? 0 : AssetHelper.loadProductVar(context, key, 0);
    }

    /**
     * @return - Id of the dashboard to use as home, or 0.
     */
    public static int getAlternateHomeDashboardId(@NonNull Context context) {
        String key = getVariantKey(TEST_ALTERNATE_HOME_DASHBOARD);
        return key == null ? 0 : AssetHelper.loadProductVar(context, key, 0);
    }

    @Nullable
    public static String getStartWidgetFlashcardsConfig(@NonNull Context context) {
        return getConfig(context, TEST_START_WIDGET_FLASHCARDS);
    }

    @Nullable
    public static String getTrialExperimentConfig(@NonNull Context context) {
        return getConfig(context, TEST_TRIAL_EXPERIMENT);
    }

    @Nullable
    public static String getWelcomeOfferUpgradeScreenConfig(@NonNull Context context) {
        return getConfig(context, TEST_WELCOME_OFFER_UPGRADE_SCREEN);
    }

    @Nullable
    public static String getItemDeliveryConfig(@NonNull Context context) {
        return getConfig(context, TEST_ITEM_DELIVERY);
    }

    /**
     * @return - The enrolled variant of each test the user is in, by test name.
     */
    @NonNull
    public static Map<String, String> getAllApptimizeValues(@NonNull Context context) {
        HashMap<String, String> values = new HashMap<>();
        Map<String, ApptimizeTestInfo> testInfo = Apptimize.getTestInfo();
        if (testInfo != null) {
            for (ApptimizeTestInfo info : testInfo.values()) {
                // A test with no enrolled variant is still put in the map, with a null value. Two
                // tests reported under the same name keep only the one read last.
                values.put(info.getTestName(), info.getEnrolledVariantName());
            }
        }
        return values;
    }

    /**
     * @return - The JSON configuration of the enrolled variant, or null.
     */
    @Nullable
    private static String getConfig(@NonNull Context context, @NonNull String testName) {
        String key = getVariantKey(testName);
        String config = key == null ? null : AssetHelper.loadProductVar(context, key, null);
        // Empty text is turned into null, so callers need only one check before parsing the JSON.
        return config == null || config.isEmpty() ? null : config;
    }

    /**
     * @return - The product var key of the user's variant of the test, or null when not enrolled.
     */
    @Nullable
    private static String getVariantKey(@NonNull String testName) {
        Map<String, ApptimizeTestInfo> testInfo = Apptimize.getTestInfo();
        ApptimizeTestInfo info = testInfo == null ? null : testInfo.get(testName);
        // A test the user is known to but not enrolled in has no variant name. It gives no key,
        // and so the caller's default applies.
        if (info == null || info.getEnrolledVariantName() == null) {
            return null;
        }
        return testName + "_" + info.getEnrolledVariantName();
    }
}
