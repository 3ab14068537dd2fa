/*
 * Wraps the HTTPS update server used by the activity tests. It makes a temporary folder, serves it
 * on a free loopback port, and points the JVM's https proxy at it, so the app's fixed site URLs
 * reach this folder. release writes an APK under the path its entry's URL names, and publish
 * writes one entry as the stable manifest, replacing any earlier one. await bridges the app's
 * worker threads and Robolectric's paused main looper.
 */
package ru.bridalor.intrada.online;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import example.intrada.online.UpdateServer;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The stand-in update server over a temporary folder, with the JVM's https proxy pointed at it. */
final class UpdateHost implements Closeable {
    private final Path folder;
    private final UpdateServer server;

    UpdateHost() throws Exception {
        folder = Files.createTempDirectory("intrada-updates");
        // Port 0 lets the server pick a free port, which is read back for the proxy setting.
        server = new UpdateServer(folder, 0);
        // These are JVM-wide system properties and stay set after close; each new host overwrites
        // the port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.port()));
    }

    /** A manifest entry for apk, which is served at the entry's URL. */
    JSONObject release(int versionCode, String versionName, int minSdk, byte[] apk) throws Exception {
        JSONObject entry = entry(versionCode, versionName, minSdk,
            String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))), apk.length);
        // The URL path without its leading slash is resolved inside the folder. For example,
        // /mobile/android/releases/Intrada-Android-0.1.3-103.apk becomes that relative file, which
        // the server maps back from the same request path.
        Path file = folder.resolve(new URI(entry.getString("url")).getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, apk);
        return entry;
    }

    static JSONObject entry(int versionCode, String versionName, int minSdk, String sha256, long bytes) throws Exception {
        // Given a 64-digit lowercase sha256 and a size in range, this is the kind of entry
        // ReleaseTest shows Release accepting. Callers override single fields to make invalid
        // ones.
        return new JSONObject()
            .put("format", 1)
            .put("packageId", "ru.bridalor.intrada.online")
            .put("versionCode", versionCode)
            .put("minSdk", minSdk)
            .put("versionName", versionName)
            .put("url", "https://online.intrada.example/mobile/android/releases/Intrada-Android-" + versionName + "-" + versionCode + ".apk")
            .put("sha256", sha256)
            .put("bytes", bytes);
    }

    void publish(JSONObject release) throws IOException {
        Files.createDirectories(folder.resolve("mobile/android"));
        // The manifest is a single JSON object at mobile/android/stable.json, rewritten on each
        // call.
        Files.write(folder.resolve("mobile/android/stable.json"), release.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until done holds, while the app's worker thread posts its results. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Twenty seconds in total before failing with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check applies whatever the worker has posted so far, so a
            // condition already met returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            // The sleep gives the worker thread time to make progress between idles.
            Thread.sleep(10);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes only the listening socket, which ends the accept loop. Connections already being
        // served run on daemon threads.
        server.close();
    }
}
