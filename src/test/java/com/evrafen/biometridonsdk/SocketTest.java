package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The step events over the socket, and the socket switched off. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest extends StandInTest {

    @Before
    public void start() throws Exception {
        serve("documents", "form", "idcard", "form");
        host = HostActivity.initialised(server, "documents");
    }

    @After
    public void allowPusher() {
        sdk.pusher(true);
    }

    @Test
    public void theEventsOfTheStepReachTheHost() throws Exception {
        sdk.createProcess(host);
        final String process = (String) host.await("create")[1];
        sdk.submitForm(process, new FormBuilder().addField("name", "Ana"), host);
        host.await("submit");
        HostActivity.waitUntil(() -> server.isSubscribed(process));

        sdk.submitIdDocument(process, DocType.Passport, new ArrayList<>(Collections.singletonList(HostActivity.jpeg())), host);
        Object[] event = host.await("event");
        assertEquals(Arrays.asList("private-process-" + process, "idcard-processed"), Arrays.asList(event).subList(0, 2));
        assertEquals("passport", ((JSONObject) event[2]).getString("doctype"));
    }

    @Test
    public void anOcrSelfieStepIsNamedAndItsEventsReachTheHost() throws Exception {
        server.stop();
        serve("ocr", "form", "ocr-selfie");
        host = HostActivity.initialised(server, "ocr");
        sdk.createProcess(host);
        final String process = (String) host.await("create")[1];
        sdk.submitForm(process, new FormBuilder().addField("name", "Ana"), host);
        assertEquals(StepType.OcrSelfie, host.await("submit")[2]);
        HostActivity.waitUntil(() -> server.isSubscribed(process));

        server.trigger(process, "selfie-compare-processed", new JSONObject().put("match", true));
        assertEquals("selfie-compare-processed", host.await("event")[1]);
    }

    @Test
    public void theEventsReachTheHostOnTheChannelOfTheNextProcessWithTheSameStep() throws Exception {
        server.stop();
        serve("idcards", "idcard", "form");
        host = HostActivity.initialised(server, "idcards");
        sdk.createProcess(host);
        host.await("create");
        sdk.createProcess(host);
        final String process = (String) host.await("create")[1];
        HostActivity.waitUntil(() -> server.isSubscribed(process));

        server.trigger(process, "idcard-processed", new JSONObject().put("doctype", "passport"));
        assertEquals("private-process-" + process, host.await("event")[0]);
    }

    @Test
    public void withoutPusherNoSocketIsSubscribed() throws Exception {
        sdk.pusher(false);
        sdk.createProcess(host);
        String process = (String) host.await("create")[1];
        Thread.sleep(2000);
        assertFalse(server.isSubscribed(process));
    }
}
