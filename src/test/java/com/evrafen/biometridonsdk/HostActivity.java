/*
 * The Activity every SDK test uses as the app. It implements all the SDK callback interfaces and
 * records each call as its name followed by its arguments, along with the thread it arrived on.
 * Tests start the SDK through the initialised helpers, trigger a call, then use await to take the
 * matching recording while the main looper runs, so callbacks posted there get delivered. The
 * class also provides intent parcelling, error bodies for MockWebServer, a small JPEG on disk and
 * a polling wait.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnLivenessCallback;
import com.evrafen.biometridonsdk.interfaces.OnLivenessDetectionCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.server.BiometridOnServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The app's Activity as the SDK sees it: it implements the callbacks and records each call. */
public class HostActivity extends Activity implements OnInitializationCallback, OnProcessCallback, OnCameraCallback,
        OnLivenessCallback, OnLivenessDetectionCallback {

    /**
     * These are the key and secret the tests initialise with. A test that wants a refused init
     * passes another secret instead.
     */
    public static final String KEY = "app-key";
    public static final String SECRET = "app-secret";

    /**
     * Callbacks may arrive off the test thread, so every read and write of this list happens under
     * its own lock.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Only the latest thread per callback name is kept, so a second call overwrites the first.
     */
    private final Map<String, Thread> threads = new ConcurrentHashMap<>();

    /** The app's start: its Activity initialises the SDK against the stand-in server (socket on the stand-in). */
    public static HostActivity initialised(BiometridOnServer server, String flow) {
        // Uses the BiometridOnServer's socket address as well as its URL, then fails the test at
        // once if init answers false.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        BiometridOn.getInstance().socket(server.host(), server.port()).init(server.url(), KEY, SECRET, flow, host);
        if (!(Boolean) host.await("init")[0]) fail("init refused");
        return host;
    }

    private void record(String name, Object... args) {
        synchronized (calls) {
            // The stored array is {name, args...}. For example, record("init", true, null) stores
            // {"init", true, null}, and await("init") answers {true, null}.
            Object[] call = new Object[args.length + 1];
            call[0] = name;
            System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
        }
        threads.put(name, Thread.currentThread());
    }

    /** Whether the last call of that callback came on the main thread, where the app may update its views. */
    public boolean onMainThread(String name) {
        // A name that was never recorded returns null from the map, which never equals the main
        // thread, so the answer is false.
        return threads.get(name) == Looper.getMainLooper().getThread();
    }

    /** The intent as the started screen gets it: the system parcels it on the way. */
    public static Intent delivered(Intent intent) {
        // Writing and reading the intent through a Parcel imitates cross-process delivery. Extras
        // come back in the form they take after that round trip.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before reading, or createFromParcel would start
        // at the end of the written data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Waits for the next call of that callback, running the main looper meanwhile; answers its arguments. */
    public Object[] await(String name) {
        // Polls for up to 30 seconds, checking the recordings, idling the main looper, then
        // sleeping 20 ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (calls) {
                // Takes the oldest matching call first and removes it. Two "init" calls are
                // therefore awaited in the order they arrived.
                for (Object[] call : calls) {
                    if (call[0].equals(name)) {
                        calls.remove(call);
                        return Arrays.copyOfRange(call, 1, call.length);
                    }
                }
            }
            // Idling runs callbacks the SDK posted to the main looper. Without it, main-thread
            // answers would never be recorded.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the names still unconsumed, which shows which callback came
        // instead. fail throws, so the null return is never reached.
        fail("no " + name + " in " + names());
        return null;
    }

    /** The same against a mockwebserver, for a test that reads the requests: its first answer is the init's. */
    public static HostActivity initialised(MockWebServer api) throws IOException {
        // The init answer is queued before start, so it is the first response served, with token
        // t1.
        api.enqueue(new MockResponse().setBody("{\"data\":{\"attributes\":{\"token\":\"t1\",\"pusherKey\":\"pk\"}}}"));
        api.start();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // api.url("") ends with "/". That slash is stripped before the URL is given to the SDK.
        // This overload does not configure the socket and does not check the init result.
        BiometridOn.getInstance().init(api.url("").toString().replaceAll("/$", ""), KEY, SECRET, "flow", host);
        host.await("init");
        return host;
    }

    /** The server's answer of one error. */
    public static MockResponse error(String id) {
        // Builds a body such as {"errors":[{"id":"INVALID_API_TOKEN"}]}, whose id the SDK maps to
        // an Errors value.
        return new MockResponse().setBody("{\"errors\":[{\"id\":\"" + id + "\"}]}");
    }

    /** The next call meets an expired API token, and the SDK's re-initialisation is refused. */
    public static void refuseTokenRefresh(MockWebServer api) {
        // MockWebServer answers in queue order. The next request gets the expired-token error, and
        // the re-initialisation that follows gets INVALID_CREDENTIALS.
        api.enqueue(error("INVALID_API_TOKEN"));
        api.enqueue(error("INVALID_CREDENTIALS"));
    }

    /** A picture file, as the camera screens save them. */
    public static String jpeg() throws IOException {
        File file = File.createTempFile("picture", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an 8 by 8 bitmap as a JPEG at quality 90 into a new temp file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before each wait, so one that already holds returns at once.
        // The 30-second limit is checked only after a failed check.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns a snapshot copy taken under the lock, so callers can read it while callbacks keep
     * arriving.
     */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) names.add((String) call[0]);
        }
        return names;
    }

    @Override public void onInitCallback(boolean success, Errors error) { record("init", success, error); }
    @Override public void onCreateProcessCallback(boolean success, String processToken, StepType step, JSONObject data, Errors error) { record("create", success, processToken, step, data, error); }
    @Override public void onCurrentStepCallback(boolean success, StepType type, JSONObject data, Errors error) { record("step", success, type, data, error); }
    /**
     * "remaining" and "completed" drop the step list. Their arguments are success, data, error, so
     * the error sits at index 2.
     */
    @Override public void onRemainingStepsCallback(boolean success, ArrayList<StepType> types, JSONObject data, Errors error) { record("remaining", success, data, error); }
    @Override public void onCompletedStepsCallback(boolean success, ArrayList<StepType> types, JSONObject data, Errors error) { record("completed", success, data, error); }
    @Override public void onProcessDataCallback(boolean success, JSONObject data, Errors error) { record("data", success, data, error); }
    @Override public void onDeleteProcessCallback(boolean success, JSONObject data, Errors error) { record("delete", success, data, error); }
    @Override public void onReturnToPreviousStepCallback(boolean success, StepType type, JSONObject data, Errors error) { record("back", success, type, data, error); }
    @Override public void onDataSubmissionCallback(boolean success, StepType step, StepType nextStep, JSONObject data, Errors error) { record("submit", success, step, nextStep, data, error); }
    @Override public void onVideoConferenceCallback(boolean success, StepType step, boolean inQueue, boolean inVideo, VideoConferenceState state, Errors error) { record("video", success, step, inQueue, inVideo, state, error); }
    @Override public void onPusherEventsCallback(String channel, String event, JSONObject data, Errors error) { record("event", channel, event, data, error); }
    /**
     * The camera interface's boxed-Boolean overloads are recorded under separate names
     * ("cameraStep", "cameraVideo"), so they never satisfy an await for "step" or "video".
     */
    @Override public void onCurrentStepCallback(Boolean success, StepType stepType, JSONObject response, Errors errorResponse) { record("cameraStep", success, stepType, response, errorResponse); }
    @Override public void onCaptureImageCallback(Orientation orientation, String imagePath, Errors error) { record("capture", orientation, imagePath, error); }
    @Override public void onSubmitIdCardCallback(Boolean success, StepType stepType, JSONObject response, Errors errorResponse) { record("cameraIdCard", success, stepType, response, errorResponse); }
    @Override public void onSubmitFileCallback(Boolean success, StepType stepType, JSONObject response, Errors errorResponse) { record("cameraFile", success, stepType, response, errorResponse); }
    @Override public void onVideoConferenceCallback(Boolean success, JSONObject response, Errors error) { record("cameraVideo", success, response, error); }
    @Override public void onLivenessDetectionCallback(boolean success, String auditTrailPath, Errors error) { record("liveness", success, auditTrailPath, error); }
    @Override public void onDataRetrieved(boolean success, JSONObject data, Errors error) { record("retrieved", success, data, error); }
}
