/*
 * Checks the two states of the main search screen. With a saved recent search and no query, it
 * shows the recent searches panel. Once a query with no matches is entered, it hides that panel
 * and shows only the zero-results message. The screen opens through JobScreens from navigation
 * item 181, and the query goes through the SearchView so that the screen's own listener reacts to
 * it.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main search screen (the "Search" navigation item): it lists the recent searches until a query is typed. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SearchJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Sol", "sol@mail.example");
    }

    @Test
    public void queryWithoutResultsShowsOnlyTheZeroResultsMessage() throws Exception {
        // a topic opened from an earlier search, as the results list saves it
        UserHelper.addRecentSearch(context, new SavedSearch(201, "Introduction", "topic"));
        Activity search = JobScreens.open(AssetHelper.loadNavigationItem(context, 181)).get();
        View recentSearches = search.findViewById(R.id.recent_searches_holder);
        assertEquals(View.VISIBLE, recentSearches.getVisibility());

        ((SearchView) search.findViewById(R.id.search)).setQuery("xylophone", false);
        // Waits for the search started by the text change to deliver its result before the views
        // are read.
        JobScreens.settle();
        assertEquals("Your search did not match any results", ((TextView) search.findViewById(R.id.message_title)).getText().toString());
        assertEquals("recent searches still shown", View.GONE, recentSearches.getVisibility());
    }
}
