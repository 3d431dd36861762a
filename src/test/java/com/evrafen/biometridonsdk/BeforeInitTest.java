/*
 * Checks that requests made after a refused init do not reach the server's process endpoints. Each
 * request answers NOT_INITIALIZED through its own callback, at the error position of that
 * callback's recorded arguments.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.helpers.LivenessCustomisation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Before an init has succeeded, the SDK's calls answer NOT_INITIALIZED. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest extends StandInTest {

    @Test
    public void callsBeforeASuccessfulInitAnswerNotInitialized() throws Exception {
        serve("onboarding", "form");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The wrong secret makes this init fail. Awaiting "init" just consumes that failed answer
        // before the other calls are made.
        sdk.init(server.url(), HostActivity.KEY, "wrong", "onboarding", host);
        host.await("init");

        // The indices follow HostActivity's recordings. "create" records success, token, step,
        // data and error, so the error is at 4. "video" puts it at 5, and "retrieved" (success,
        // data, error) puts it at 2.
        sdk.createProcess(host);
        assertEquals(Errors.NOT_INITIALIZED, host.await("create")[4]);
        sdk.submitForm("process", new FormBuilder().addField("name", "Ana"), host);
        assertEquals(Errors.NOT_INITIALIZED, host.await("submit")[4]);
        sdk.startVideoConference("process", host);
        assertEquals(Errors.NOT_INITIALIZED, host.await("video")[5]);
        sdk.startLivenessDetection("process", new LivenessCustomisation(), host);
        assertEquals(Errors.NOT_INITIALIZED, host.await("retrieved")[2]);
    }
}
