/*
 * Runs the app's account and discussion calls end to end against the backend that BackendRule
 * provides, waiting on each asynchronous callback through Requests.await. Registering signs the
 * new user in, which the discussion test relies on before it posts. A sign-in stores the user
 * record that AssetHelper.loadUser then reads under the active user id from UserHelper.
 */
package com.qualadex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.testing.AppRunner;
import com.qualadex.android.testing.BackendRule;
import com.qualadex.android.testing.Requests;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Account and discussion requests of the app against the backend stand-in (stubs/backend). */
@RunWith(AppRunner.class)
public class BackendRequestsTest {

    /**
     * Provides the backend that the requests below reach, for each test.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void signInStoresTheActiveUserAndAWrongPasswordFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserAsset newUser = new UserAsset();
        newUser.setFirstName("Lee");
        newUser.setEmail("lee@mail.example");
        newUser.setPassword("secret-22");
        // Registering also signs the user in, so logout is needed to test sign-in from a
        // signed-out state.
        assertTrue(Requests.await(callback -> UserUtils.registerUser(context, newUser, callback)).successful);
        UserUtils.logout(context);

        UserAsset wrong = new UserAsset();
        wrong.setEmail("lee@mail.example");
        wrong.setPassword("not-it");
        Response refused = Requests.await(callback -> UserUtils.startSession(context, wrong, callback));
        assertFalse(refused.successful);
        // A refused sign-in carries the backend's message as well as the failed flag.
        assertEquals("Invalid email or password.", refused.message);

        UserAsset signIn = new UserAsset();
        signIn.setEmail("lee@mail.example");
        signIn.setPassword("secret-22");
        assertTrue(Requests.await(callback -> UserUtils.startSession(context, signIn, callback)).successful);
        UserAsset active = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        assertEquals("lee@mail.example", active.getEmail());
        // A successful session leaves a non-empty token on the active user's stored record.
        assertFalse(TextUtils.isEmpty(active.getAuthenticationToken()));
    }

    @Test
    public void postedDiscussionComesBackInList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        UserAsset userAsset = new UserAsset();
        userAsset.setFirstName("Dana");
        userAsset.setEmail("dana@mail.example");
        userAsset.setPassword("secret-1");
        Response signedUp = Requests.await(callback -> UserUtils.registerUser(context, userAsset, callback));
        // The response's toString becomes the assert message, so a failed request shows its
        // details.
        assertTrue(signedUp.toString(), signedUp.successful);
        assertNotNull(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));

        DiscussionAsset flashcard = new DiscussionAsset();
        flashcard.setResourceId(1001);
        flashcard.setResourceType("flashcard");
        // Posted against the resource id and type set on the asset; the list call below must use
        // the same pair to find it.
        Response posted = Requests.await(callback -> DiscussionHelper.pushCommentToApi(context, flashcard, "Is the range right?", false, callback));
        assertTrue(posted.toString(), posted.successful);

        ResponseData<DiscussionAsset> discussions = DiscussionHelper.loadAssetDiscussions(context, 1001, "flashcard");
        // Exactly one discussion comes back, with the posted text and the first name of the user
        // who signed up above.
        assertEquals(1, discussions.assets.size());
        assertEquals("Is the range right?", discussions.assets.get(0).getMessage());
        assertEquals("Dana", discussions.assets.get(0).getUserFirstName());
    }
}
