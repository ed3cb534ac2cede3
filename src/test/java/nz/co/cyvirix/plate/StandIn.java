package nz.co.cyvirix.plate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import nz.co.cyvirix.plate.data.CustomCallback;
import nz.co.cyvirix.plate.data.CustomError;
import nz.co.cyvirix.plate.data.RestClient;
import nz.co.cyvirix.plate.data.UserManager;
import nz.co.cyvirix.plate.event.SharedBus;
import retrofit.client.Response;
import stubserver.RestStandIn;

/**
 * Test helper: the REST stand-in the app talks to, and the process-wide state that Robolectric
 * keeps from one test to the next.
 */
public final class StandIn {

    private static RestStandIn sServer;

    private StandIn() {}

    /** Starts the stand-in once and points the app at it (RestClient reads it when first loaded). */
    public static RestStandIn server() {
        if (sServer == null) {
            sServer = RestStandIn.start(0);
            System.setProperty("plate.baseUrl", sServer.baseUrl());
        }
        return sServer;
    }

    /**
     * Runs the action while the stand-in is down, as if the device were offline, then starts it
     * anew at the address the app was pointed at.
     */
    public static void whileStopped(Runnable action) {
        int port = Integer.parseInt(server().baseUrl().replaceAll(".*:", ""));
        sServer.stop();
        try {
            action.run();
        } finally {
            sServer = RestStandIn.start(port);
        }
    }

    /** Drops the RestClient and bus that an earlier test's application left behind. */
    public static void reset() throws Exception {
        server();
        setStatic(RestClient.class, "mInstance", null);
        setStatic(SharedBus.class, "mInstance", new Bus());
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. The
     * clock moves on too, so that delayed work (frames, Picasso's batches) runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Signs in as the Facebook user that the token stands for. */
    public static void signIn(Context context, String token) {
        UserManager userManager = new UserManager(context);
        userManager.login(token, null);
        waitFor(userManager::isLoggedIn);
    }

    /** Makes a call of the app's data layer and waits for it to succeed. */
    public static void await(Consumer<CustomCallback<Void>> call) {
        boolean[] done = {false};
        call.accept(new CustomCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(CustomError customError) {
                throw new AssertionError(customError.getMessage());
            }
        });
        waitFor(() -> done[0]);
    }
}
