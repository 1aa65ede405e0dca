/*
 * Launches every activity listed in the manifest and checks that its content frame gets at least
 * one child. No start intent is built by hand: started runs a navigation call on a throwaway
 * AppCompatActivity and takes the next intent Robolectric recorded for it. Navigation errors,
 * missing intents, launch exceptions and empty content views all go into one list. A single run
 * therefore reports every broken activity before the final assertion fails.
 */
package com.qualadex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each activity of the manifest sets its content view under Robolectric, started with the intent
 * the app's own navigation builds for it (a signed-up user with the sample content synced).
 */
@RunWith(AppRunner.class)
public class ActivityLayoutsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context mContext;
    /**
     * Filled by started while the intent map is built, outside any try in the test, and copied
     * into the failure list before the launch loop.
     */
    private final List<String> mNavigationFailures = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyActivityInflatesItsLayout() throws Exception {
        // The manifest's activities (read before the test's host activity joins them).
        ActivityInfo[] activities = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Must precede the map, because startedItem and the asset loads read navigation items and
        // assets from the synced content of the active user.
        SampleUser.signUpAndSync(mContext, "Kim", "kim@mail.example");

        // Intents as the app's navigation builds them; ids are those of stubs/backend/content.json.
        Map<String, Intent> intents = new LinkedHashMap<>();
        // The splash activity takes the launcher intent itself, not one recorded from navigation.
        intents.put("com.qualadex.android.activity.SplashActivity",
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        intents.put("com.qualadex.android.activity.HomeWidgetActivity", started(host -> FragmentFactory.startHomeActivity(host, new Intent(), null, null)));
        // startedItem loads the navigation item with that id and records where
        // FragmentFactory.setFragment sends it.
        intents.put("com.qualadex.android.activity.ViewActivity", startedItem(160));
        intents.put("com.qualadex.android.activity.ViewPagerActivity", startedItem(133));
        intents.put("com.qualadex.android.activity.SearchActivity", startedItem(181));
        intents.put("com.qualadex.android.activity.UserAccountActivity", startedItem(105));
        intents.put("com.qualadex.android.activity.QuestionnaireOnboardingActivity", startedItem(178));
        intents.put("com.qualadex.android.activity.LearningModuleActivity", startedItem(167));
        intents.put("com.qualadex.android.activity.InteractiveCaseStudyActivity", startedItem(164));
        // startedDestination builds an item with only its destination set, for screens reached by
        // an internal destination rather than by a content id.
        intents.put("com.qualadex.android.activity.FullscreenActivity", startedDestination("internal_start_widget_expanded"));
        intents.put("com.qualadex.android.activity.UpgradeActivity", startedDestination("internal_upgrade_fragment_subs_options"));
        intents.put("com.qualadex.android.activity.TiersUpgradeActivity", startedDestination("internal_upgrade_fragment_inapp_tiers"));
        intents.put("com.qualadex.android.activity.TieredSubscriptionActivity", startedDestination("internal_upgrade_fragment_subs_tiered"));
        intents.put("com.qualadex.android.activity.QuestionnaireCatalogActivity", started(host -> FragmentFactory.startCatalogQuestionnaireForResults(host,
                AssetHelper.loadCatalogPageAsset(host, 1, UserHelper.getActiveUser(host), false), new HashMap<>())));
        intents.put("com.qualadex.android.activity.AssetDescriptionActivity", started(host -> {
            DeckAsset deck = AssetHelper.loadDeckAsset(host, 401, true);
            FragmentFactory.startAssetDescriptionActivity(host, new ArrayList<>(List.of(deck)), 0);
        }));
        intents.put("com.qualadex.android.activity.ExhibitTabActivity", started(host -> {
            NavigationItemAsset exhibit = new NavigationItemAsset();
            exhibit.setNavigationDestination("internal_exhibit");
            exhibit.setResourceId(1001);
            ArrayList<TopicAsset> topics = new ArrayList<>(List.of(AssetHelper.loadTopicAsset(host, 203)));
            FragmentFactory.setFragment(host, exhibit, topics);
        }));

        List<String> failures = new ArrayList<>(mNavigationFailures);
        for (ActivityInfo info : activities) {
            Intent intent = intents.get(info.name);
            // An activity with no entry is reported here. So is one whose navigation started
            // nothing, since getNextStartedActivity then gave null. A new manifest activity
            // therefore fails until it is mapped.
            if (intent == null) {
                failures.add(info.name + ": no intent");
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                // setClassName points the intent at the manifest entry under test, and setup
                // drives the activity through create, start and resume.
                Activity activity = Robolectric.buildActivity(cls, intent.setClassName(mContext, info.name)).setup().get();
                // Runs the tasks queued on the main looper before the content view is inspected.
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null || content.getChildCount() == 0) {
                    failures.add(info.name + ": no content view");
                }
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                failures.add(info.name + ": " + trace);
            }
        }
        // The message lists every failure, one per line.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private interface Navigation {
        void start(AppCompatActivity host) throws Exception;
    }

    /** The intent the app's navigation starts from a plain host activity. */
    private Intent started(Navigation navigation) {
        // A fresh host for each call, so getNextStartedActivity returns only what this navigation
        // started.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        try {
            navigation.start(host);
        } catch (Throwable t) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            // Recorded, not rethrown: the intent, possibly null, is still returned so the map can
            // be finished.
            mNavigationFailures.add(trace.toString());
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private Intent startedItem(int navigationItemId) {
        NavigationItemAsset navigationItem = AssetHelper.loadNavigationItem(mContext, navigationItemId);
        // Unlike a navigation error, a missing item fails the whole test at once, while the map is
        // still being built.
        assertNotNull("navigation item " + navigationItemId, navigationItem);
        return started(host -> FragmentFactory.setFragment(host, navigationItem));
    }

    private Intent startedDestination(String destination) {
        NavigationItemAsset navigationItem = new NavigationItemAsset();
        navigationItem.setNavigationDestination(destination);
        return started(host -> FragmentFactory.setFragment(host, navigationItem, null));
    }
}
