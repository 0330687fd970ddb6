package com.caldario.u3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote blacklist, fetched from stubs/blacklist.json served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private static final String STUB_FILE = "stubs/blacklist.json";

    private HttpServer server;
    private volatile int status = 404;
    private volatile String body = "";
    private volatile long delayMillis;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {}
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("blacklist.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/blacklist.json");
        assertTrue(SecurityCheck.syncLoadBlacklist(15000));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchReplacesListAndSkipsBadEntries() throws Exception {
        fetch(200, stubFile());
        install("com.example.memoryeditor");
        assertTrue(SecurityCheck.isUnsafe(app));
        uninstall("com.example.memoryeditor");
        install("com.android.CheatEngine");
        assertFalse(SecurityCheck.isUnsafe(app));
    }

    @Test
    public void badAnswersKeepTheList() throws Exception {
        fetch(200, stubFile());
        install("com.example.wallhack");
        String[][] answers = {
                {"404", stubFile()},
                {"200", "{\"package_id\": \"x\"}"},
                {"200", "[{\"package_id\": \"\"}, {\"package_id\": \"bm90LWVuY3J5cHRlZA==\"}, {}]"},
        };
        for (String[] answer : answers) {
            fetch(Integer.parseInt(answer[0]), answer[1]);
            assertTrue(answer[1], SecurityCheck.isUnsafe(app));
        }
    }

    @Test
    public void refreshPicksUpChangedFile() throws Exception {
        fetch(200, stubFile());
        install("com.example.speedhack");
        assertTrue(SecurityCheck.isUnsafe(app));
        fetch(200, stubFile().replaceAll(".*speedhack.*\n", ""));
        assertFalse(SecurityCheck.isUnsafe(app));
    }

    @Test
    public void syncLoadWaitsForFetchUpToLimit() {
        status = 200;
        body = "[]";
        delayMillis = 1500;
        SecurityCheck.refreshBlacklist();
        assertFalse(SecurityCheck.syncLoadBlacklist(200));
        assertTrue(SecurityCheck.syncLoadBlacklist(10000));
        long start = System.nanoTime();
        assertTrue(SecurityCheck.syncLoadBlacklist(10000));
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    private void fetch(int status, String body) {
        this.status = status;
        this.body = body;
        SecurityCheck.refreshBlacklist();
        assertTrue(SecurityCheck.syncLoadBlacklist(10000));
    }

    private static String stubFile() throws Exception {
        return new String(Files.readAllBytes(Paths.get(STUB_FILE)), StandardCharsets.UTF_8);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }
}
