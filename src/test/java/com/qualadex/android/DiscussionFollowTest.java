package com.qualadex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.sync.SyncService;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.SampleUser;
import com.qualadex.backend.Backend;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A new post is followed (the sample content turns on discussion follow and auto-follow), and a
 * reply to it keeps it followed.
 */
@RunWith(AppRunner.class)
public class DiscussionFollowTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        System.setProperty(NetworkClient.PROPERTY_API_BASE, "http://localhost:" + Backend.start(0));
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Backend.stop();
        System.clearProperty(NetworkClient.PROPERTY_API_BASE);
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
    }

    @Test
    public void replyKeepsTheThreadFollowed() {
        SampleUser.signUpAndSync(mContext, "Ada", "discussions@example.com");
        DiscussionAsset flashcard = new DiscussionAsset();
        flashcard.setResourceType("V3Flashcard");
        flashcard.setResourceId(1);
        post(flashcard, "A question about this card");
        long deadline = System.currentTimeMillis() + 10_000;
        while (!thread().isFollowing() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertTrue(thread().isFollowing());

        post(thread(), "A reply");

        // an unfollow request would be on its way now; give it time to land
        long until = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < until) {
            assertTrue(thread().isFollowing());
        }
    }

    private void post(DiscussionAsset base, String message) {
        AtomicReference<Response> answer = new AtomicReference<>();
        DiscussionHelper.pushCommentToApi(mContext, base, message, false, new NetworkClient.Callback() {
            @Override
            public void success(Response response) {
                answer.set(response);
            }

            @Override
            public void failed(Response response) {
                answer.set(response);
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(answer.get()), answer.get().successful);
    }

    /** The user's top-level post, as the backend has it now. */
    private DiscussionAsset thread() {
        return DiscussionHelper.loadUserDiscussions(mContext).assets.stream()
                .filter(d -> d.getParentId() == null || d.getParentId() == 0).findFirst().orElseThrow();
    }
}
