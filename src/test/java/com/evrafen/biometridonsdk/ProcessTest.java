package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A process and its steps, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest extends StandInTest {

    @Before
    public void start() throws Exception {
        // After create, the flow runs form, then file, then videoconference.
        serve("onboarding", "form", "file", "videoconference");
        host = HostActivity.initialised(server, "onboarding");
    }

    private String process() {
        sdk.createProcess(host);
        // The second argument of create is the process token.
        return (String) host.await("create")[1];
    }

    private void submitForm(String process) {
        sdk.submitForm(process, new FormBuilder().addField("name", "Ana"), host);
        assertEquals(true, host.await("submit")[0]);
    }

    @Test
    public void createProcessAnswersItsTokenAndFirstStepAndSubscribesToItsSocket() throws Exception {
        sdk.createProcess(host);
        final Object[] created = host.await("create");
        assertEquals(true, created[0]);
        assertEquals(StepType.Form, created[2]);
        // The socket subscription may come after the create answer, so the test waits for it.
        HostActivity.waitUntil(() -> server.isSubscribed((String) created[1]));
    }

    @Test
    public void currentStepAnswersTheStepAndAVideoStepsState() throws Exception {
        String process = process();
        sdk.getCurrentStep(process, host);
        assertEquals(StepType.Form, host.await("step")[1]);

        submitForm(process);
        // An empty file path is enough to move the process past the file step.
        sdk.submitFile(process, "", host);
        // The answer is taken whatever it is; only the step reached matters.
        host.await("submit");
        sdk.getCurrentStep(process, host);
        Object[] step = host.await("step");
        assertEquals(StepType.VideoConference, step[1]);
        JSONObject attributes = ((JSONObject) step[2]).getJSONObject("attributes");
        assertEquals(false, attributes.getBoolean("inQueue"));
        // The video step's webview is the server's own URL with "/video/" added.
        assertEquals(server.url() + "/video/", attributes.getString("webview"));
    }

    @Test
    public void processDataHoldsTheCurrentStepAndWhatWasSubmitted() throws Exception {
        String process = process();
        submitForm(process);
        sdk.getProcessData(process, host);
        JSONObject data = (JSONObject) host.await("data")[1];
        // After the form, the current step is file.
        assertEquals("file", data.getString("currentStep"));
        assertEquals("Ana", data.getJSONObject("submitted").getJSONObject("form").getString("name"));
    }

    @Test
    public void remainingAndCompletedStepsAnswerTheStepNames() throws Exception {
        String process = process();
        submitForm(process);
        sdk.getRemainingSteps(process, host);
        // Steps come back as names, in flow order.
        assertEquals("[\"file\",\"videoconference\"]", ((JSONObject) host.await("remaining")[1]).getJSONArray("steps").toString());
        sdk.getCompletedSteps(process, host);
        assertEquals("[\"form\"]", ((JSONObject) host.await("completed")[1]).getJSONArray("steps").toString());
        // The answer comes on the main thread.
        assertTrue(host.onMainThread("completed"));
    }

    @Test
    public void stepBackAnswersThePreviousStepAndNoneBeforeTheFirst() {
        String process = process();
        submitForm(process);
        sdk.returnToPreviousStep(process, host);
        assertEquals(StepType.Form, host.await("back")[1]);

        // From the first step there is nothing to go back to.
        sdk.returnToPreviousStep(process, host);
        Object[] back = host.await("back");
        assertEquals(false, back[0]);
        // The error is the fourth argument of back.
        assertEquals(Errors.STEP_NOT_FOUND, back[3]);
    }

    @Test
    public void deleteProcessRemovesItAndAnUnknownOneIsNotFound() throws Exception {
        String process = process();
        sdk.deleteProcess(process, host);
        Object[] deleted = host.await("delete");
        // A deletion answers status true and no error.
        assertEquals(true, ((JSONObject) deleted[1]).getBoolean("status"));
        assertEquals(null, deleted[2]);

        // The deleted process is no longer found by any call, a second deletion included.
        sdk.getCurrentStep(process, host);
        assertEquals(Errors.PROCESS_NOT_FOUND, host.await("step")[3]);
        sdk.getProcessData(process, host);
        assertEquals(Errors.PROCESS_NOT_FOUND, host.await("data")[2]);
        sdk.deleteProcess(process, host);
        deleted = host.await("delete");
        assertEquals(Arrays.asList(false, Errors.PROCESS_NOT_FOUND), Arrays.asList(deleted[0], deleted[2]));
    }

    @Test
    public void aReplyThatIsNotJsonOrNoReplyAtAllAnswersEachCallWithAnError() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        // These are the callback names, one per call below, and one non-JSON reply is queued for
        // each.
        String[] callbacks = {"create", "step", "data", "remaining", "completed", "back", "delete"};
        for (int i = 0; i < callbacks.length; i++) {
            api.enqueue(new MockResponse().setBody("<html>"));
        }
        for (int round = 0; round < 2; round++) {
            // The second round runs with the server down, so there is no reply at all.
            if (round == 1) {
                api.shutdown();
            }
            sdk.createProcess(host);
            sdk.getCurrentStep("p1", host);
            sdk.getProcessData("p1", host);
            sdk.getRemainingSteps("p1", host);
            sdk.getCompletedSteps("p1", host);
            sdk.returnToPreviousStep("p1", host);
            sdk.deleteProcess("p1", host);
            // Answers are awaited by name, so the order they arrive in does not matter.
            for (String callback : callbacks) {
                Object[] answer = host.await(callback);
                // In every one of these callbacks, success comes first and the error last.
                assertEquals(Arrays.asList(false, Errors.INTERNAL_SERVER_ERROR), Arrays.asList(answer[0], answer[answer.length - 1]));
            }
        }
    }

    @Test
    public void aTokenRefreshThatIsRefusedOrGetsNoJsonAnswersInvalidApiToken() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        // The data call meets an expired token, and the re-initialisation is refused.
        HostActivity.refuseTokenRefresh(api);
        sdk.getProcessData("p1", host);
        assertEquals(Arrays.asList(false, null, Errors.INVALID_API_TOKEN), Arrays.asList(host.await("data")));

        // This time the re-initialisation gets a reply that is not JSON, and the answer is the
        // same.
        api.enqueue(HostActivity.error("INVALID_API_TOKEN"));
        api.enqueue(new MockResponse().setBody("<html>"));
        sdk.getCurrentStep("p1", host);
        assertEquals(Arrays.asList(false, null, null, Errors.INVALID_API_TOKEN), Arrays.asList(host.await("step")));
        api.shutdown();
    }
}
