package com.evrafen.biometridonsdk;

import com.evrafen.biometridonsdk.server.BiometridOnServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;

/** A test class against the stand-in server of stubs/, stopped after each test. */
public abstract class StandInTest {

    protected BiometridOnServer server;
    protected HostActivity host;
    protected final BiometridOn sdk = BiometridOn.getInstance();

    /** Starts the stand-in with one flow of steps. */
    protected void serve(String flow, String... steps) throws IOException {
        server = new BiometridOnServer(HostActivity.KEY, HostActivity.SECRET,
                Collections.singletonMap(flow, Arrays.asList(steps))).start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }
}
