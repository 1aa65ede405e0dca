package com.qualadex.android.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.concurrent.atomic.AtomicReference;

/** Waits for the app's asynchronous requests to the backend stand-in. */
public final class Requests {

    private Requests() { }

    /** A request of the app, e.g. {@code callback -> UserUtils.registerUser(context, user, callback)}. */
    public interface Request {
        void run(NetworkClient.Callback callback);
    }

    /** Runs the request and idles the main looper until its Callback answers there; returns the answer. */
    public static Response await(Request request) {
        AtomicReference<Response> answer = new AtomicReference<>();
        request.run(new NetworkClient.Callback() {
            @Override
            public void success(Response response) {
                answer.set(response);
            }

            @Override
            public void failed(Response response) {
                answer.set(response);
            }
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer within 30 s", answer.get());
        return answer.get();
    }
}
