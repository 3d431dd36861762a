/*
 * Covers initialisation against the BiometridOnServer and a MockWebServer: the success answer and
 * its main-thread delivery, refused credentials and flows, a non-JSON or absent reply, and missing
 * network. It also checks custom headers and the SDK's error, step-name and file helpers. Each
 * test starts with a host that has not initialised, so it calls init itself.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Initialise, custom headers, the helpers; the answers of a refused init or no network. */
@RunWith(RobolectricTestRunner.class)
public class InitTest extends StandInTest {

    @Before
    public void start() throws Exception {
        // The server knows only the "onboarding" flow, with idcard as its step. Any other flow
        // name is refused.
        serve("onboarding", "idcard");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void initKeepsTheApiTokenAndAnswersTrue() {
        sdk.init(server.url(), HostActivity.KEY, HostActivity.SECRET, "onboarding", host);
        // A successful init records exactly {true, null}: no error is passed on success.
        assertEquals(Arrays.asList(true, null), Arrays.asList(host.await("init")));
        // The init callback is delivered on the main thread, where the host can update its views.
        assertTrue(host.onMainThread("init"));
        assertTrue(sdk.isInit());
        assertNotNull(sdk.getToken());
    }

    @Test
    public void aRefusedInitAnswersTheServersErrorAndAnUnknownIdIsAnInternalServerError() {
        // The same host receives both answers, and each await consumes one of them in order.
        sdk.init(server.url(), HostActivity.KEY, "wrong", "onboarding", host);
        assertEquals(Arrays.asList(false, Errors.INVALID_CREDENTIALS), Arrays.asList(host.await("init")));
        sdk.init(server.url(), HostActivity.KEY, HostActivity.SECRET, "unknown", host);
        assertEquals(Arrays.asList(false, Errors.INVALID_FLOW), Arrays.asList(host.await("init")));
        // An error id the SDK does not know falls back to INTERNAL_SERVER_ERROR.
        assertEquals(Errors.INTERNAL_SERVER_ERROR, BiometridOn.getErrorType("SOMETHING_ELSE"));
    }

    @Test
    public void anInitThatGetsNoJsonOrNoReplyAtAllAnswersAnError() throws Exception {
        MockWebServer api = new MockWebServer();
        // An HTML body that cannot be parsed as JSON is reported as INTERNAL_SERVER_ERROR.
        api.enqueue(new MockResponse().setBody("<html>"));
        api.start();
        sdk.init(api.url("").toString(), HostActivity.KEY, HostActivity.SECRET, "onboarding", host);
        assertEquals(Arrays.asList(false, Errors.INTERNAL_SERVER_ERROR), Arrays.asList(host.await("init")));
        api.shutdown();
        // After shutdown the connection itself fails, and the SDK reports that as
        // INTERNAL_SERVER_ERROR too.
        sdk.init(api.url("").toString(), HostActivity.KEY, HostActivity.SECRET, "onboarding", host);
        assertEquals(Arrays.asList(false, Errors.INTERNAL_SERVER_ERROR), Arrays.asList(host.await("init")));
    }

    @Test
    public void withoutANetworkCallsAnswerNoInternet() {
        // With no active network, each call answers NO_INTERNET at its error index: 2 for data,
        // remaining and completed, and 5 for video.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sdk.init(server.url(), HostActivity.KEY, HostActivity.SECRET, "onboarding", host);
        assertEquals(Arrays.asList(false, Errors.NO_INTERNET), Arrays.asList(host.await("init")));
        sdk.getProcessData("process", host);
        assertEquals(Errors.NO_INTERNET, host.await("data")[2]);
        sdk.startVideoConference("process", host);
        assertEquals(Errors.NO_INTERNET, host.await("video")[5]);
        sdk.getRemainingSteps("process", host);
        assertEquals(Errors.NO_INTERNET, host.await("remaining")[2]);
        sdk.getCompletedSteps("process", host);
        assertEquals(Errors.NO_INTERNET, host.await("completed")[2]);
    }

    @Test
    public void customHeadersGoWithInitAndTheDocumentSubmission() throws Exception {
        MockWebServer api = new MockWebServer();
        // The headers are set before init, so they go with the init request as well as the later
        // submission.
        sdk.headers(Collections.singletonMap("X-App", "host-app"));
        host = HostActivity.initialised(api);
        // This is the submission's answer. Its type "form" is expected to come back as the submit
        // callback's next step at index 2.
        api.enqueue(new MockResponse().setBody("{\"data\":{\"type\":\"form\"}}"));
        sdk.submitIdDocument("p1", DocType.Passport, new ArrayList<>(Collections.singletonList(HostActivity.jpeg())), host);
        assertEquals(StepType.Form, host.await("submit")[2]);

        // takeRequest returns requests in order: first the init, then the document submission.
        assertEquals("host-app", api.takeRequest().getHeader("X-App"));
        assertEquals("host-app", api.takeRequest().getHeader("X-App"));
        // The headers stay set on the SDK instance until cleared, so this test clears them before
        // it ends.
        sdk.headers(null);
        api.shutdown();
    }

    @Test
    public void helpers() throws Exception {
        assertEquals(Errors.ID_DOCUMENT_MISSING_FILES, BiometridOn.getErrorType("IDCARD_MISSING_FILES"));
        // The server's step name "ocr-selfie" maps to OcrSelfie. An unknown name maps to null.
        assertEquals(StepType.OcrSelfie, sdk.translateStepType("ocr-selfie"));
        assertNull(sdk.translateStepType("unknown"));
        // Decoding the base 64 back into a bitmap shows the file's bytes were encoded whole.
        byte[] jpeg = Base64.decode(sdk.convertPathToBase64(HostActivity.jpeg()), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }
}
