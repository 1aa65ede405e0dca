/*
 * Signs a user up, posts a comment on a flashcard and waits until the backend reports the new
 * top-level post as followed. It then posts a reply and keeps checking that the post stays
 * followed. post blocks on Requests.await until DiscussionHelper.pushCommentToApi calls back.
 * thread reloads the user's discussions from the backend on every call, so each check sees the
 * current state.
 */
package com.qualadex.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.network.Response;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.Requests;
import com.qualadex.android.testing.SampleUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A new post is followed (the sample content turns on discussion follow and auto-follow), and a
 * reply to it keeps it followed.
 */
@RunWith(AppRunner.class)
public class DiscussionFollowTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void replyKeepsTheThreadFollowed() {
        SampleUser.signUpAndSync(mContext, "Ada", "discussions@example.com");
        DiscussionAsset flashcard = new DiscussionAsset();
        flashcard.setResourceType("V3Flashcard");
        flashcard.setResourceId(1);
        post(flashcard, "A question about this card");
        // The post counts as followed only some time after it returns, so the state is polled for
        // up to 10 seconds before the assertion.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!thread().isFollowing() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertTrue(thread().isFollowing());

        // The base is the freshly reloaded top-level post, so the message goes in under that post.
        post(thread(), "A reply");

        // an unfollow request would be on its way now; give it time to land
        long until = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < until) {
            // Asserted on every reload, so the test fails at the first read within the two seconds
            // that shows the post unfollowed.
            assertTrue(thread().isFollowing());
        }
    }

    private void post(DiscussionAsset base, String message) {
        Response answer = Requests.await(callback -> DiscussionHelper.pushCommentToApi(mContext, base, message, false, callback));
        // The response is the failure message, so a rejected post shows what the backend returned.
        assertTrue(String.valueOf(answer), answer.successful);
    }

    /** The user's top-level post, as the backend has it now. */
    private DiscussionAsset thread() {
        return DiscussionHelper.loadUserDiscussions(mContext).assets.stream()
                .filter(d -> d.getParentId() == null || d.getParentId() == 0).findFirst().orElseThrow();
    }
}
