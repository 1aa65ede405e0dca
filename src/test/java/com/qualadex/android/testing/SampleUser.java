package com.qualadex.android.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.Response;
import com.qualadex.android.sync.SyncUtils;

/** A new user of the backend stand-in with the sample content synced, for tests that need content. */
public final class SampleUser {

    private SampleUser() { }

    /** Signs up a user through UserUtils and runs the first content sync, as SyncTest does. */
    public static void signUpAndSync(Context context, String firstName, String email) {
        UserAsset signUp = new UserAsset();
        signUp.setFirstName(firstName);
        signUp.setEmail(email);
        signUp.setPassword("sample-password");
        Response answer = Requests.await(callback -> UserUtils.registerUser(context, signUp, callback));
        assertTrue(String.valueOf(answer), answer.successful);
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        SyncUtils.setupSyncAccount(context);
        SyncUtils.updateSyncLogic(context, user);
        assertEquals(1, HostJobs.runSyncs(context));
    }
}
