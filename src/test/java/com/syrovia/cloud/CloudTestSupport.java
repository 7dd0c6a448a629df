package com.syrovia.cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloudserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the cloud stand-in where the app's cloud_url setting points, and waits for answers that
 * arrive on the main looper.
 */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    public static CloudServer startServer() throws Exception {
        CloudServer.stop();
        File dir = Files.createTempDirectory("cloud-stand-in").toFile();
        return CloudServer.start(LoginManager.sCloudURL, dir);
    }

    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what);
    }

    /** A small PNG of one colour, as the server stores it for a logo, border or industry. */
    public static byte[] png() {
        return java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNQSDgARwzEcQD+QxQB7BidQwAAAABJRU5ErkJggg==");
    }
}
