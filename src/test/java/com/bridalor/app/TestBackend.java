/*
 * JUnit rule that starts BackendServer before each test, resets the app's singletons and stops the
 * server afterwards. It also holds static helpers for tests that drive Volley requests: waitFor
 * pumps the main looper until a condition holds, and fetchClientToken uses it to block until the
 * token is saved.
 */
package com.bridalor.app;

import android.os.Looper;

import android.content.Context;

import com.bridalor.app.Model.RegistrationModel.AuthToken;
import com.bridalor.app.api.ApiClient;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.server.BackendServer;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in on the port the app's endpoint strings name, fresh for each test,
 * and waits for network answers, which Volley delivers through the main looper.
 */
public class TestBackend extends ExternalResource {

    /**
     * Public so tests can read and set the server's records directly.
     */
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        // A kept-alive connection would outlive the server of an earlier test.
        System.setProperty("http.keepAlive", "false");
        // Another test run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = BackendServer.start(8765);
            } catch (BindException busy) {
                // Throwing on the 601st failure bounds the wait at 600 sleeps of 500 ms, which is
                // five minutes.
                if (tries == 600) throw busy;
                Thread.sleep(500);
            }
        }
        // Each test runs in a new application, as a new process would: the app's singletons
        // that keep a context or state start again.
        for (String name : new String[]{"api.WebApiClient", "api.ApiClient", "Installation",
                "Model.RouteHolder", "Model.TrackedLocationHolder", "Model.TrackedPointLocationHolder",
                "UserProfile.VolleyManager"}) {
            // Each listed class must have a static field named instance, or Class.forName or
            // getDeclaredField throws and the test fails in setup.
            Field instance = Class.forName("com.bridalor.app." + name).getDeclaredField("instance");
            // setAccessible lets the write go through even if the field is not public.
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Gets and stores the client token as MainActivity does on start. */
    public static void fetchClientToken(final Context context) {
        // The app id and secret come from the app's string resources.
        ApiClient.getInstance(context).fetchToken(context.getString(R.string.bridalor_app_id),
                context.getString(R.string.bridalor_app_secret), context,
                new RequestHolder<GsonRequest<AuthToken>, AuthToken>() {
                    @Override
                    public void onSuccess(AuthToken response, GsonRequest<AuthToken> request) {
                        // Only success is handled; a failure reply saves nothing, so the wait
                        // below ends by timing out.
                        AppPreferences.getInstance().saveClientAppToken(context, response.getAccess_token());
                    }
                });
        waitFor(() -> AppPreferences.getInstance().getClientAppToken(context) != null);
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, thirty seconds from the call.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The app's clock moves on with the real one, so delayed work runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even one already true runs pending
            // looper work once; tests call waitFor(() -> true) for just that.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The real sleep gives Volley's network threads time to answer between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
