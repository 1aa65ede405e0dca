/*
 * Signs up and syncs the sample user before each test, then opens grouping 703 the way the case
 * study list opens it. FragmentFactory starts the destination from a plain host activity, and the
 * intent it started is replayed into InteractiveCaseStudyActivity. The case study info is built
 * asynchronously, so the test polls for it. It then feeds topic ids to updateUI as shown topics
 * would, and checks the state and the completion view.
 */
package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.InteractiveCaseStudyHelper.CaseStudyInfo;
import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.activity.InteractiveCaseStudyActivity.CaseStudyState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Case Studies" grouping (703) with a start, a middle and an end topic (204, 205, 206: the sample
 * content's associations 636-638), opened as the case study list opens it: the topics come in association
 * order, the study is not started, in progress on the middle topic and completed on the last one.
 */
@RunWith(AppRunner.class)
public class CaseStudyJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Case", "case@mail.example");
    }

    @Test
    public void topicsInOrderAndCompletionAfterTheLast() throws Exception {
        // as a grouping of the case study list opens it (Utils.openGrouping)
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("interactive_case_study");
        item.setResourceId(703);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.setFragment(host, item);
        // The intent is taken from the host's shadow, so the activity receives exactly the extras
        // FragmentFactory put in it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        InteractiveCaseStudyActivity activity = Robolectric.buildActivity(InteractiveCaseStudyActivity.class, intent).setup().get();
        CaseStudyInfo info = null;
        // Polls up to 100 times, sleeping 50 ms and idling the main looper each time, for about 5
        // seconds in all.
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            info = InteractiveCaseStudyActivity.getCaseStudyInfo(activity);
        }
        assertEquals(List.of(204, 205, 206), info.groupingTopicIds);
        assertEquals(204, info.startTopicAsset.getId());
        assertEquals(CaseStudyState.NOT_STARTED, info.caseStudyState);

        // each topic shown tells the activity (TopicFragment.onCreate)
        activity.updateUI(205);
        // STARTED is checked as a bit of the state, so other flags may be set alongside it on the
        // middle topic.
        assertEquals(CaseStudyState.STARTED, info.caseStudyState & CaseStudyState.STARTED);
        assertEquals(View.GONE, activity.findViewById(R.id.ics_complete).getVisibility());
        activity.updateUI(206);
        // After the last topic the state must equal COMPLETED exactly, and the completion view
        // becomes visible.
        assertEquals(CaseStudyState.COMPLETED, info.caseStudyState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ics_complete).getVisibility());
    }
}
