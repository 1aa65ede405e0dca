/*
 * Walks a free add-on from its catalog page to the home screen it leads to. The page is opened
 * through JobScreens, and its action button is read before and after a receipt for order 5 is
 * saved. Each intent a click starts is taken from the page's shadow and checked by class name. The
 * "Open" intent is then started as home, after the free order's receipt is saved. The order of
 * steps matters: a saved receipt shows only after the page is paused and resumed, and each intent
 * is taken once, so the second read sees only what "Open" started.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.QuestionnaireCatalogActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The catalog page of a free add-on offers "Add", and once added, "Open" leads to the add-on's dashboard. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CatalogJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        // The Robolectric application is the one context passed to every helper, so everything
        // saved through it is seen by the screens the test starts.
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test starts with this freshly signed-up user.
        SampleUser.signUpAndSync(context, "Ria", "ria@mail.example");
    }

    @Test
    public void addedFreeAddOnOpensItsDashboard() throws Exception {
        // The "Add-on page" navigation item opens catalog page 1 (the free order 5).
        ActivityController<Activity> page = JobScreens.open(AssetHelper.loadNavigationItem(context, 173));
        // The view is looked up once and read again after pause().resume(); this works because the
        // controller keeps the same activity instance.
        TextView button = page.get().findViewById(R.id.button_action);
        assertEquals("Add", button.getText().toString());

        // "Add", then the dialog's "Add", starts the add-on's questionnaire.
        assertTrue(button.performClick());
        // The click's dialog is shown through the looper, so it must settle before getLatestDialog
        // can return it.
        JobScreens.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findText matches by prefix and skips views that are not VISIBLE, so only a shown title
        // counts.
        assertNotNull(JobScreens.findText(dialog.getWindow().getDecorView(), "Add the add-on?"));
        assertTrue(dialog.findViewById(R.id.button_positive).performClick());
        // getNextStartedActivity removes the intent it returns, which leaves only the "Open"
        // intent for the read further down.
        Intent questionnaire = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(QuestionnaireCatalogActivity.class.getName(), questionnaire.getComponent().getClassName());

        // Its accepting answer grants the order (as QuestionnaireHelper saves the receipt); back on the page:
        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        // Order 5 is the add-on's order named in the navigation comment above; the receipt string
        // only needs to be non-empty enough to be stored as it stands.
        receipt.setPurchaseOrderId(5);
        receipt.setPlatformReceipt("add-on-receipt");
        receipt.setPurchasedAt(System.currentTimeMillis());
        // Saved straight to the state store, the way the questionnaire's accepting answer would
        // save it.
        AssetHelper.saveState(context, receipt);
        // Pausing and resuming runs the page's resume path again, so it re-reads receipts; settle
        // then lets its loaders finish before the label is read.
        page.pause().resume();
        JobScreens.settle();
        assertEquals("Open", button.getText().toString());

        // "Open" shows the add-on's dashboard (app dashboard 2) on home.
        assertTrue(button.performClick());
        Intent home = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(HomeWidgetActivity.class.getName(), home.getComponent().getClassName());
        // FragmentFactory puts the navigation item in a bundle under KEY_INTENT_EXTRA, so it is
        // read in two steps with the typed getParcelable(key, Class) form.
        NavigationItemAsset dashboard = home.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA)
                .getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET, NavigationItemAsset.class);
        assertEquals("dashboard", dashboard.getNavigationDestination());
        assertEquals(2, dashboard.getResourceId());

        // Home (with the free order's receipt that the onboarding gives) shows it as the selected inner
        // tab (its event carries no name), also after the bottom navigation is rebuilt because the user changed.
        PurchaseReceiptAsset free = new PurchaseReceiptAsset();
        // Order 1's receipt is saved before home starts, so home builds its tabs with it already
        // present.
        free.setPurchaseOrderId(1);
        free.setPlatformReceipt("free-receipt");
        free.setPurchasedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, free);
        // start creates, resumes and settles the activity from the exact intent "Open" produced.
        HomeWidgetActivity homeScreen = JobScreens.<HomeWidgetActivity>start(home).get();
        // Notifying on the user URI makes observers of it react as if the user changed, which
        // rebuilds the bottom navigation; settle lets that rebuild run before the tab is read.
        context.getContentResolver().notifyChange(DatabaseContract.User.CONTENT_URI, null);
        JobScreens.settle();
        TabLayout tabs = homeScreen.findViewById(R.id.tab_layout);
        // The selected tab must still be the add-on's after the rebuild, not reset to the first
        // tab.
        assertEquals("Add-on", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }
}
