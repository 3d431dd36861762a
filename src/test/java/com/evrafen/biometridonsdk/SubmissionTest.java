package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.server.BiometridOnServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each submission moves the process on, against the stand-in server; a misfit comes back. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest extends StandInTest {

    @Before
    public void start() throws Exception {
        Map<String, List<String>> flows = new HashMap<>();
        flows.put("forms", Arrays.asList("form", "form", "file"));
        flows.put("file", Arrays.asList("file", "form"));
        flows.put("form-file", Arrays.asList("form-file", "form-file", "form"));
        flows.put("multi-file", Arrays.asList("multi-file", "form"));
        flows.put("idcard", Arrays.asList("idcard", "form"));
        server = new BiometridOnServer(HostActivity.KEY, HostActivity.SECRET, flows).start();
    }

    private String process(String flow) {
        host = HostActivity.initialised(server, flow);
        sdk.createProcess(host);
        return (String) host.await("create")[1];
    }

    private void assertSubmitted(StepType step, StepType nextStep) {
        Object[] submitted = host.await("submit");
        assertEquals(Arrays.asList(true, step, nextStep), Arrays.asList(submitted).subList(0, 3));
    }

    @Test
    public void submitFormByFormBuilderOrMap() {
        String process = process("forms");
        sdk.submitForm(process, new FormBuilder().addField("name", "Ana"), host);
        assertSubmitted(StepType.Form, StepType.Form);
        sdk.submitForm(process, Collections.singletonMap("city", "Porto"), host);
        assertSubmitted(StepType.Form, StepType.File);
    }

    @Test
    public void submitFile() throws Exception {
        String process = process("file");
        sdk.submitFile(process, HostActivity.jpeg(), host);
        assertSubmitted(StepType.File, StepType.Form);
    }

    @Test
    public void submitFormWithFilesWithAFormOrNone() throws Exception {
        String process = process("form-file");
        Map<String, String> files = Collections.singletonMap("proof", HostActivity.jpeg());
        sdk.submitFormWithFiles(process, new FormBuilder().addField("name", "Ana"), files, host);
        assertSubmitted(StepType.FormFile, StepType.FormFile);
        server.expireTokens();
        sdk.submitFormWithFiles(process, null, files, host);
        assertSubmitted(StepType.FormFile, StepType.Form);
    }

    @Test
    public void submitMultipleFiles() throws Exception {
        String process = process("multi-file");
        Map<String, String> files = new HashMap<>();
        files.put("front", HostActivity.jpeg());
        files.put("back", HostActivity.jpeg());
        sdk.submitMultipleFiles(process, files, host);
        assertSubmitted(StepType.MultiFile, StepType.Form);
    }

    @Test
    public void submitIdDocument() throws Exception {
        String process = process("idcard");
        sdk.submitIdDocument(process, DocType.IdCard, new ArrayList<>(Arrays.asList(HostActivity.jpeg(), HostActivity.jpeg())), host);
        assertSubmitted(StepType.IdCard, StepType.Form);
    }

    @Test
    public void aSubmissionThatDoesNotFitItsStepComesBackWithTheErrorAndTheSubmittedStep() throws Exception {
        String process = process("idcard");
        sdk.submitIdDocument(process, DocType.IdCard, new ArrayList<>(Collections.singletonList(HostActivity.jpeg())), host);
        Object[] submitted = host.await("submit");
        assertEquals(Arrays.asList(false, StepType.IdCard, null), Arrays.asList(submitted).subList(0, 3));
        assertEquals(Errors.ID_DOCUMENT_MISSING_FILES, submitted[4]);

        sdk.submitFile(process, HostActivity.jpeg(), host);
        submitted = host.await("submit");
        assertEquals(Arrays.asList(false, StepType.File), Arrays.asList(submitted).subList(0, 2));
        assertEquals(Errors.ID_DOCUMENT_MISSING_FILES, submitted[4]);
    }

    @Test
    public void anInvalidApiTokenMakesTheSdkReinitialiseAndRepeatTheCall() throws Exception {
        String process = process("idcard");
        String token = sdk.getToken();
        server.expireTokens();
        sdk.submitIdDocument(process, DocType.Passport, new ArrayList<>(Collections.singletonList(HostActivity.jpeg())), host);
        assertSubmitted(StepType.IdCard, StepType.Form);
        assertNotEquals(token, sdk.getToken());

        server.expireTokens();
        sdk.submitForm(process, new FormBuilder().addField("name", "Ana"), host);
        assertSubmitted(StepType.Form, null);
    }

    @Test
    public void aRefusedTokenRefreshAnswersInvalidApiToken() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        HostActivity.refuseTokenRefresh(api);
        sdk.submitFile("p1", HostActivity.jpeg(), host);
        assertEquals(Arrays.asList(false, StepType.File, null, null, Errors.INVALID_API_TOKEN), Arrays.asList(host.await("submit")));
        api.shutdown();
    }

    @Test
    public void aReplyThatIsNotJsonOrNoReplyAtAllAnswersEachSubmissionWithAnError() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        Map<String, String> files = Collections.singletonMap("proof", HostActivity.jpeg());
        List<StepType> steps = Arrays.asList(StepType.Form, StepType.File, StepType.FormFile, StepType.MultiFile, StepType.IdCard);
        for (int i = 0; i < steps.size(); i++) {
            api.enqueue(new MockResponse().setBody("<html>"));
        }
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                api.shutdown();
            }
            sdk.submitForm("p1", new FormBuilder().addField("name", "Ana"), host);
            sdk.submitFile("p1", files.get("proof"), host);
            sdk.submitFormWithFiles("p1", null, files, host);
            sdk.submitMultipleFiles("p1", files, host);
            sdk.submitIdDocument("p1", DocType.Passport, new ArrayList<>(files.values()), host);
            for (StepType step : steps) {
                Object[] submitted = host.await("submit");
                assertEquals(Arrays.asList(false, step, Errors.INTERNAL_SERVER_ERROR), Arrays.asList(submitted[0], submitted[1], submitted[4]));
            }
        }
    }

    @Test
    public void theIdDocumentsBodyHoldsFrontAndBackForAnIdCardAndOnlyTheFrontForAPassport() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        api.enqueue(new MockResponse().setBody("{\"data\":{\"type\":\"form\"}}"));
        api.enqueue(new MockResponse().setBody("{\"data\":{\"type\":\"form\"}}"));
        sdk.submitIdDocument("p1", DocType.Passport, new ArrayList<>(Collections.singletonList(HostActivity.jpeg())), host);
        host.await("submit");
        sdk.submitIdDocument("p1", DocType.IdCard, new ArrayList<>(Arrays.asList(HostActivity.jpeg(), HostActivity.jpeg())), host);
        host.await("submit");

        api.takeRequest();
        JSONObject passport = new JSONObject(api.takeRequest().getBody().readUtf8());
        assertEquals("passport", passport.getString("doctype"));
        assertEquals(Arrays.asList(true, false), Arrays.asList(passport.has("front"), passport.has("back")));
        JSONObject idCard = new JSONObject(api.takeRequest().getBody().readUtf8());
        assertEquals("idcard", idCard.getString("doctype"));
        assertEquals(Arrays.asList(true, true), Arrays.asList(idCard.has("front"), idCard.has("back")));
        api.shutdown();
    }
}
