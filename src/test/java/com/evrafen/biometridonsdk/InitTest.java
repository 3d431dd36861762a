package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initKeepsTheTokenAndAnswersTrue() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":{\"attributes\":{\"token\":\"t1\",\"pusherKey\":\"pk\"}}}"));
        server.start();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        BiometridOn.getInstance().init(server.url("").toString().replaceAll("/$", ""), "key", "secret", "flow", host);

        Object[] init = host.await("init");
        assertEquals(true, init[0]);
        assertTrue(BiometridOn.getInstance().isInit());
        assertEquals("t1", BiometridOn.getInstance().getToken());
        RecordedRequest request = server.takeRequest();
        assertEquals("/clients/init", request.getPath());
        server.shutdown();
    }
}
