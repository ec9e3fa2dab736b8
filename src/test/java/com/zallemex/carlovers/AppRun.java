/*
 * Base class for the app's Robolectric tests. Before each test it resets G's static fields, so
 * nothing built by one test is seen by the next. After each test it stops the request queue and
 * any stub server. Its helpers let a test wait on real background work by polling while idling the
 * main looper, so Volley's main-thread callbacks run. It also offers shortcuts for opening
 * activities, checking the next started activity and reading view text.
 */
package com.zallemex.carlovers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: a fresh process state for G before each test, the stub server on
 * demand, and waiting for the server's answers on the main looper.
 */
public abstract class AppRun {

    protected StubServer server;

    @Before
    public void freshProcess() throws Exception {
        // G keeps its objects in static fields, which outlive one test in Robolectric's sandbox.
        for (String name : new String[]{"database", "requestQueue", "preferences", "appContext"}) {
            Field field = G.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Cleared together with the fields above, so G no longer counts as set up.
        G.initialized = false;
    }

    @After
    public void stopServer() {
        // Stops the queue's dispatcher threads, so they don't keep running into the next test.
        if (G.requestQueue != null)
            G.requestQueue.stop();
        if (server != null)
            server.stop();
    }

    protected StubServer startServer() throws Exception {
        // Serves the rows of the TSV file on port 80. The server is kept in a field so stopServer
        // can stop it.
        server = new StubServer(Paths.get("stubs/server/data.tsv")).start(80);
        return server;
    }

    /** Waits until the app's request queue has finished (answered or failed) this many more requests. */
    protected static Runnable requestsFinished(int count) {
        // A one-element array, because the lambda may only capture an effectively final local
        // while the count still has to change.
        int[] finished = {0};
        // Registered right away, so only requests finishing after this call are counted. Call it
        // before starting the requests you want to wait for.
        G.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED)
                finished[0]++;
        });
        // The wait happens later, when the caller runs the returned Runnable. With a count of 2,
        // it returns once two more requests have been answered or have failed.
        return () -> waitUntil(() -> finished[0] >= count);
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Fixed 15-second deadline; going past it fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the tasks posted to the main looper in the meantime, such as Volley delivering
            // responses, which otherwise stay queued while the test thread sleeps.
            ShadowLooper.idleMainLooper();
        }
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails when the next started activity is of another class. If none was started, next is
        // null and the call throws a NullPointerException.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, code that checks connectivity sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    protected static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // Reads the arguments as key and value pairs: form("a", "1", "b", "2") gives {a=1, b=2}.
        // An odd count throws ArrayIndexOutOfBoundsException when the last key looks for its
        // value.
        for (int i = 0; i < pairs.length; i += 2)
            form.put(pairs[i], pairs[i + 1]);
        return form;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
