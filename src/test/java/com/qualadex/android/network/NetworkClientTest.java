/*
 * Checks that a request to a port where nothing listens fails with the offline status instead of
 * throwing. The API base is redirected through a system property, and tearDown stops the backend
 * and clears that property so later tests get the default base again.
 */
package com.qualadex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.qualadex.android.testing.AppRunner;
import com.qualadex.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** NetworkClient with the backend stand-in (stubs/backend) gone. */
@RunWith(AppRunner.class)
public class NetworkClientTest {

    @After
    public void tearDown() {
        Backend.stop();
        System.clearProperty(NetworkClient.PROPERTY_API_BASE);
    }

    @Test
    public void requestWithBackendDownGivesOfflineResponse() throws Exception {
        // Take a free port, then stop the backend so that nothing listens on it.
        int port = Backend.start(0);
        // Backend.start(0) above returns the port it bound; stopping it at once leaves that port
        // with no listener.
        Backend.stop();
        System.setProperty(NetworkClient.PROPERTY_API_BASE, "http://localhost:" + port);

        Response response = new NetworkClient.Builder(RuntimeEnvironment.getApplication())
                .setUrl("https://api-service.example/api/v3/social_proof")
                .buildAndRunSynchronously();

        // A refused connection must come back as an unsuccessful response with STATUS_OFFLINE, not
        // as an exception.
        assertFalse(response.successful);
        assertEquals(Response.STATUS_OFFLINE, response.status);
    }
}
