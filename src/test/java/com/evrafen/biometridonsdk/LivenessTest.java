package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.IsolatedLivenessSurface;
import com.evrafen.biometridonsdk.helpers.LivenessCustomisation;
import com.evrafen.biometridonsdk.helpers.LivenessManagedSession;
import com.evrafen.biometridonsdk.helpers.LivenessSurface;
import com.facetec.zoom.sdk.ZoomVerificationActivity;
import com.facetec.zoom.sdk.ZoomVerificationResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The liveness engine's licence check refuses both screens. The code behind the check is tested
 * from behind it, given a verification result as the engine's screen would hand it back.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessTest extends StandInTest {

    private final LivenessCustomisation customisation = new LivenessCustomisation();

    @Before
    public void start() throws Exception {
        // After the ocr-selfie step the flow goes on to form, which is what the result's next step
        // is checked against.
        serve("liveness", "ocr-selfie", "form");
        host = HostActivity.initialised(server, "liveness");
        customisation.setLivenessToken("liveness-token");
        customisation.setPublicKey("public-key");
    }

    /**
     * The intent is built as the engine's screen returns it: the result sits under the extra the
     * SDK reads, with a one-picture audit trail and the face map bytes 1, 2, 3.
     */
    private static Intent verification() {
        ArrayList<Bitmap> auditTrail = new ArrayList<>(Collections.singletonList(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return new Intent().putExtra("zoomsdk.signup.verifyResult",
                new ZoomVerificationResult("session-1", new ZoomVerificationResult.FaceMetrics(auditTrail, new byte[]{1, 2, 3})));
    }

    /**
     * Liveness starts for a step, the screen is built from the delivered intent, and the fragment
     * it puts in the content view is returned.
     */
    private Fragment livenessScreen(String process, ArrayList<String> files) {
        sdk.startLivenessDetection(process, StepType.OcrSelfie, DocType.Passport, customisation, files, host);
        Activity screen = Robolectric.buildActivity(LivenessSurface.class, HostActivity.delivered(shadowOf(host).getNextStartedActivity())).setup().get();
        return screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String process() {
        sdk.createProcess(host);
        // The second argument of create is the process token.
        return (String) host.await("create")[1];
    }

    @Test
    public void theLicenceCheckRefusesLivenessWithAStep() throws Exception {
        livenessScreen(process(), new ArrayList<>(Collections.singletonList(HostActivity.jpeg())));
        // The licence refusal answers the step with no next step and no data.
        assertEquals(Arrays.asList(false, StepType.OcrSelfie, null, null, Errors.WRONG_LIVENESS_CONFIGURATION), Arrays.asList(host.await("submit")));
    }

    @Test
    public void theLicenceCheckRefusesIsolatedLiveness() {
        sdk.startLivenessDetection(process(), customisation, host);
        Activity screen = Robolectric.buildActivity(IsolatedLivenessSurface.class, HostActivity.delivered(shadowOf(host).getNextStartedActivity())).setup().get();
        // When refused, the isolated screen answers with no data and closes itself.
        assertEquals(Arrays.asList(false, null, Errors.WRONG_LIVENESS_CONFIGURATION), Arrays.asList(host.await("retrieved")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void behindTheCheckTheResultGoesWithTheDocumentsAndTheNextStepComesBack() throws Exception {
        Fragment fragment = livenessScreen(process(), new ArrayList<>(Collections.singletonList(HostActivity.jpeg())));
        // The licence refusal's answer comes first and is set aside, so the next await gets the
        // verification's answer.
        host.await("submit");
        // The verification result is handed to the fragment as if the engine's screen had returned
        // it.
        fragment.onActivityResult(1002, Activity.RESULT_OK, verification());
        // Only success, step and next step are compared; the data is left unchecked.
        assertEquals(Arrays.asList(true, StepType.OcrSelfie, StepType.Form), Arrays.asList(host.await("submit")).subList(0, 3));
    }

    @Test
    public void behindTheCheckARefusedTokenRefreshAnswersInvalidApiToken() throws Exception {
        MockWebServer api = new MockWebServer();
        // Here the answers are queued by hand, and "p1" needs no created process.
        host = HostActivity.initialised(api);
        // The submission meets an expired token and the re-initialisation is refused. The answer
        // is INVALID_API_TOKEN, not the refusal's INVALID_CREDENTIALS.
        HostActivity.refuseTokenRefresh(api);
        Fragment fragment = livenessScreen("p1", new ArrayList<>(Collections.singletonList(HostActivity.jpeg())));
        host.await("submit");
        fragment.onActivityResult(1002, Activity.RESULT_OK, verification());
        assertEquals(Arrays.asList(false, StepType.OcrSelfie, null, null, Errors.INVALID_API_TOKEN), Arrays.asList(host.await("submit")));
        api.shutdown();
    }

    @Test
    public void behindTheCheckALivenessHostWithoutFilesGetsTheAuditTrailPath() {
        // Without files the screen answers through the liveness callback instead of a submission.
        Fragment fragment = livenessScreen(process(), null);
        host.await("liveness");
        fragment.onActivityResult(1002, Activity.RESULT_OK, verification());
        Object[] liveness = host.await("liveness");
        assertEquals(true, liveness[0]);
        // The audit trail was written to a file that is not empty.
        assertTrue(new File((String) liveness[1]).length() > 0);
    }

    @Test
    public void behindTheCheckTheManagedSessionHandsItsResultOrReportsNone() throws Exception {
        // A one-element array is used because the lambda can only capture an effectively final
        // variable.
        final Object[] status = new Object[1];
        LivenessManagedSession.LivenessManagedSessionCallback callback = (sessionStatus, json) -> status[0] = sessionStatus;
        LivenessManagedSession session = new LivenessManagedSession(callback, host, "liveness-token", "process", host);
        // The session starts the engine's verification screen when it is created.
        ShadowActivity.IntentForResult verificationScreen = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ZoomVerificationActivity.class.getName(), verificationScreen.intent.getComponent().getClassName());

        // The request code is the one the session started the screen with.
        session.processLivenessManagedSessionResult(verificationScreen.requestCode, Activity.RESULT_OK, verification());
        Object[] retrieved = host.await("retrieved");
        assertEquals(true, retrieved[0]);
        JSONObject result = (JSONObject) retrieved[1];
        assertEquals("session-1", result.getString("zoomSessionId"));
        // Bytes 1, 2, 3 encode as "AQID", and NO_WRAP keeps a line break out of the comparison.
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), result.getString("facemap"));
        assertEquals(LivenessManagedSession.LivenessManagedSessionStatus.SUCCESS, status[0]);

        // A cancelled screen with no intent reports NO_RESULT.
        session.processLivenessManagedSessionResult(verificationScreen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(LivenessManagedSession.LivenessManagedSessionStatus.NO_RESULT, status[0]);
    }
}
