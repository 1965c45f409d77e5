package com.market.multihandcricket;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in game server of stubs/ once for the whole test run, on the port that the app's
 * app_main_link names, and serves the tests' own account set-up.
 */
final class StandIn {

    static final int PORT = 8765;
    /** The notifications the stand-in serves; a copy of stubs/notifications.json that tests may change. */
    static final File NOTIFICATIONS = new File("target/stand-in-notifications.json");
    private static final String STARTED = "handcricket.standIn.started";

    private StandIn() {
    }

    static synchronized void start() throws Exception {
        // A JVM-wide mark holding the stand-in's pid, as each Robolectric sandbox loads this class anew.
        if (System.getProperty(STARTED) != null) {
            return;
        }
        if (listening()) {
            fail("port " + PORT + " is taken: stop what runs there, the tests start their own stand-in");
        }
        Files.copy(new File("stubs/notifications.json").toPath(), NOTIFICATIONS.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs"));
        builder.environment().put("PORT", String.valueOf(PORT));
        builder.environment().put("NOTIFICATIONS", NOTIFICATIONS.getAbsolutePath());
        builder.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log"));
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                fail("the stand-in did not start; see target/stand-in.log");
            }
            Thread.sleep(50);
        }
        System.setProperty(STARTED, String.valueOf(process.pid()));
    }

    /** Stops the stand-in, as a server out of reach; start() brings it back, with no accounts. */
    static synchronized void stop() throws Exception {
        ProcessHandle.of(Long.parseLong(System.getProperty(STARTED))).ifPresent(ProcessHandle::destroy);
        System.clearProperty(STARTED);
        while (listening()) {
            Thread.sleep(50);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A username no test has used yet. */
    static String newUsername(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 6);
    }

    /** The app's saved preferences, named by R.string.save_shared_pref_key. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("handCricketPrefs", Context.MODE_PRIVATE);
    }

    /** Registers a user and saves the account as the app's login does; returns the auth token. */
    static String savedAccount(String username, String fullName) throws Exception {
        String authToken = register(username, "secret1", fullName).getString("authToken");
        prefs().edit().putString("username", username).putString("fullName", fullName).commit();
        return authToken;
    }

    /** Registers an account as another user's app would; returns the reply. */
    static JSONObject register(String username, String password, String fullName) throws Exception {
        return post("/register", new JSONObject().put("username", username).put("password", password)
                .put("fullName", fullName));
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
