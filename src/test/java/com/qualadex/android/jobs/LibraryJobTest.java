package com.qualadex.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.session.MediaSessionService;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaService;
import com.qualadex.android.R;
import com.qualadex.android.activity.AssetDescriptionActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.android.viewmodel.LibraryListViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The library's list of a primary and a secondary tag splits its assets by type (the sample content tags
 * only its topics "Safety"; three media attachments are tagged so here), and the player of a video connects
 * its controller to MediaService and shows the video's title; next plays the following track of the list and
 * counts the time listened once.
 */
@RunWith(AppRunner.class)
public class LibraryJobTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context context;
    private ServiceController<MediaService> service;
    private ActivityController<AssetDescriptionActivity> screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SampleUser.signUpAndSync(context, "Libby", "libby@mail.example");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
            service.destroy();
        }
    }

    @Test
    public void libraryListSplitsTheTaggedAssetsByType() {
        tag(301, "Sample image");
        tag(302, "Sample video");
        tag(303, "Sample audio");

        // as the library's "View all" of "Fundamentals" / "Safety" opens the list
        TagAsset primary = AssetHelper.loadPrimaryLibraryTags(context).get(0);
        TagAsset secondary = AssetHelper.loadSecondaryLibraryTagsWithAssets(context, primary).get(0);
        LibraryListViewModel viewModel = new LibraryListViewModel();
        viewModel.setArguments(primary, secondary);
        List<LibraryListViewModel.TabData> tabData = viewModel.doWork(context);
        List<String> tabs = new ArrayList<>();
        for (LibraryListViewModel.TabData tab : tabData) {
            tabs.add(tab.tabText);
        }
        assertEquals(List.of("All (9)", "Video (1)", "Audio (1)", "Articles (6)", "Images (1)", "Series (0)"), tabs);

        // a tap on an item reads its name or title (UiHelper.startTaggableAsset)
        List<String> names = new ArrayList<>();
        for (Taggable taggable : tabData.get(0).assets) {
            names.add(taggable instanceof AttachmentAsset ? ((AttachmentAsset) taggable).getName() : ((TopicAsset) taggable).getTitle());
        }
        assertTrue(names.toString(), names.containsAll(List.of("Sample image", "Case Study Steps")));
    }

    @Test
    public void playerConnectsToMediaServiceAndTakesTheTitle() throws Exception {
        assertEquals("Sample video", PlayerFragment.getPlayerTitle(player(openPlayer(302))).getText().toString());
    }

    @Test
    public void nextPastADocumentInAListPlaysTheFollowingTrack() throws Exception {
        // a list of media with a document between them and an image last; next goes from the video to the
        // audio, then on, and stays on the last track
        AssetDescriptionActivity activity = openPlayer(302, 304, 303, 306, 301);
        activity.findViewById(R.id.button_action_primary).performClick();
        JobScreens.settle();
        assertEquals("Sample audio", PlayerFragment.getPlayerTitle(player(activity)).getText().toString());
        activity.findViewById(R.id.button_action_primary).performClick();
        JobScreens.settle();
        assertEquals("Dosage video", PlayerFragment.getPlayerTitle(player(activity)).getText().toString());
        activity.findViewById(R.id.button_action_primary).performClick();
        JobScreens.settle();
        assertEquals("Dosage video", PlayerFragment.getPlayerTitle(player(activity)).getText().toString());
    }

    @Test
    public void pausingBeforeNextCountsTheListeningTimeOnce() throws Exception {
        AssetDescriptionActivity activity = openPlayer(302, 303);
        long shown = System.currentTimeMillis();
        JobScreens.settle();
        Thread.sleep(3000);
        // next pauses the video, then ends it
        activity.findViewById(R.id.button_action_primary).performClick();
        JobScreens.settle();
        long shownSeconds = (System.currentTimeMillis() - shown) / 1000;
        int listened = AssetHelper.loadAttachment(context, 302).getAttachmentState().getElapsedSeconds();
        assertTrue("listened " + listened + " s in " + shownSeconds + " s", listened >= 2 && listened <= shownSeconds);
    }

    /** The attachments opened as the app opens a video (its description screen with the player on top), playing. */
    private AssetDescriptionActivity openPlayer(int... attachmentIds) throws Exception {
        // the host binds the controller to the app's session service
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClass(context, MediaService.class);
        service = Robolectric.buildService(MediaService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaService.class), service.get().onBind(bind));

        ArrayList<AssetDescription> attachments = new ArrayList<>();
        for (int id : attachmentIds) {
            attachments.add(AssetHelper.loadAttachment(context, id));
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.startAssetDescriptionActivity(host, attachments, 0);
        screen = Robolectric.buildActivity(AssetDescriptionActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && (player(screen.get()) == null || PlayerFragment.getPlayerTitle(player(screen.get())).length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no player", player(screen.get()) != null);
        return screen.get();
    }

    private static PlayerFragment player(AssetDescriptionActivity activity) {
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    }

    @Test
    public void contentSourceKeepsItsNameAfterMessagesAndBack() throws Exception {
        // an image's description screen, as the library opens it; a tap on its source opens the source's screen
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFactory.startAssetDescriptionActivity(host, new ArrayList<>(List.of(AssetHelper.loadAttachment(context, 301))), 0);
        AssetDescriptionActivity description = JobScreens.<AssetDescriptionActivity>start(shadowOf(host).getNextStartedActivity()).get();
        description.findViewById(R.id.content_source_holder).performClick();
        ViewActivity source = JobScreens.<ViewActivity>start(shadowOf(description).getNextStartedActivity()).get();
        assertEquals("Sample Press", ((TextView) source.findViewById(R.id.name)).getText().toString());

        // the toolbar's messages replace the source's screen in the same activity; back returns to it
        shadowOf(source).clickMenuItem(R.id.action_messages);
        JobScreens.settle();
        source.getOnBackPressedDispatcher().onBackPressed();
        JobScreens.settle();
        assertEquals("Sample Press", ((TextView) source.findViewById(R.id.name)).getText().toString());
    }

    private void tag(int attachmentId, String title) {
        ContentValues values = new ContentValues();
        values.put("tag_id", 503);
        values.put("asset_id", attachmentId);
        values.put("asset_type", "Attachment");
        values.put("asset_title", title);
        context.getContentResolver().insert(DatabaseContract.TagsAssets.CONTENT_URI, values);
    }
}
