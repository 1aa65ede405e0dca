/*
 * JUnit rule that, around each test, starts the backend on a free port and points NetworkClient at
 * it through a system property. After the test it stops the backend and clears the property. Its
 * static start and stop let one test do the same in a try/finally.
 */
package com.qualadex.android.testing;

import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.sync.SyncService;
import com.qualadex.backend.Backend;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backend stand-in (stubs/backend) on a free port as the app's API base for each test, stopped after it.
 * SyncService keeps its adapter, bound to the application of the test that first synced, in a static field;
 * it is forgotten before and after, so each test's syncs reach its own application.
 */
public class BackendRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** What the rule does before a test, for a test that wants the backend in one test of its class only. */
    public static void start() throws Exception {
        // Clearing the cached adapter makes the next sync build a new one for the current test's
        // application.
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        // Port 0 lets the backend choose a free port; the port it returns completes the base URL.
        System.setProperty(NetworkClient.PROPERTY_API_BASE, "http://localhost:" + Backend.start(0));
    }

    /** What the rule does after a test. */
    public static void stop() {
        Backend.stop();
        System.clearProperty(NetworkClient.PROPERTY_API_BASE);
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
    }
}
