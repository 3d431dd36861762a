/*
 * Runs ExampleActivity end to end under Robolectric against a local BiometridOnServer. The test
 * passes the server's URL, socket address, credentials and flow name as intent extras, then pumps
 * the main looper until the Activity finishes or 30 seconds pass. It makes no assertions, so it
 * checks only that the run completes without throwing.
 */
package com.evrafen.biometridonsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evrafen.biometridonsdk.server.BiometridOnServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example under Robolectric, the SDK's host here, against the stand-in server of stubs/:
 * mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // The server accepts this key and secret and knows one flow, "example-flow", with form
        // listed first. That makes the example take its submitForm branch.
        BiometridOnServer server = new BiometridOnServer("example-key", "example-secret",
                Collections.singletonMap("example-flow", Arrays.asList("form", "file"))).start();
        // The extra names and values must match what ExampleActivity.onCreate reads. The key and
        // secret must match the server's, or init answers a failure and the Activity simply
        // finishes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("url", server.url()).putExtra("socket_host", server.host()).putExtra("socket_port", server.port())
                .putExtra("key", "example-key").putExtra("secret", "example-secret").putExtra("flow", "example-flow");
        // setup() drives the Activity through onCreate, so init has already been called when get()
        // returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 30000;
        // SDK callbacks are posted to the main looper, so it is idled every 20 ms. The loop also
        // stops after 30 seconds if the Activity never finishes.
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server is stopped only after the loop ends, so it stays up for every request the
        // example makes.
        server.stop();
    }
}
