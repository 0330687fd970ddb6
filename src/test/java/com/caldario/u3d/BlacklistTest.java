/*
 * Tests the remote blacklist in SecurityCheck against a loopback HttpServer whose answer each test
 * sets through the status, body and delayMillis fields. The fetch helper sets the answer, calls
 * refreshBlacklist and then waits in syncLoadBlacklist until that fetch ends, so each assertion
 * sees the list that answer produced. The blacklist.url system property points the fetch at the
 * server, and setUp waits for any earlier fetch first. The last two tests check
 * syncLoadBlacklist's timing on its own: a fetch that outlasts the wait, and a fetch that ends
 * while the caller is blocked on the lock.
 */
package com.caldario.u3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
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

    /**
     * Resolved against the JVM's working directory.
     */
    private static final String STUB_FILE = "stubs/blacklist.json";

    private HttpServer server;
    /**
     * The server thread reads these three fields on every request, so volatile makes a test's
     * latest values visible there; by default the server answers 404 with an empty body.
     */
    private volatile int status = 404;
    private volatile String body = "";
    private volatile long delayMillis;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port, and the URL below uses the port
        // actually bound.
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
        // Waits for any fetch already under way, such as one from class loading, so it cannot
        // finish after a test's own fetch and overwrite its list.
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
        // The package is on the stub file's list.
        assertTrue(SecurityCheck.isUnsafe(app));
        uninstall("com.example.memoryeditor");
        install("com.android.CheatEngine");
        // CheatEngine is flagged by the built-in list in SecurityCheckTest, so a false here shows
        // the fetched list replaced the built-in one.
        assertFalse(SecurityCheck.isUnsafe(app));
    }

    @Test
    public void badAnswersKeepTheList() throws Exception {
        fetch(200, stubFile());
        install("com.example.wallhack");
        // Each answer is bad: a 404, an object instead of an array, and an array whose entries are
        // empty, undecodable or lack package_id. After each one, wallhack must still be flagged by
        // the list fetched first.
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
        // Removes every line that mentions speedhack, along with its newline, so the stub must
        // keep that entry on lines of its own.
        fetch(200, stubFile().replaceAll(".*speedhack.*\n", ""));
        assertFalse(SecurityCheck.isUnsafe(app));
    }

    @Test
    public void syncLoadWaitsForFetchUpToLimit() {
        status = 200;
        body = "[]";
        // With a 1500 ms delay, the 200 ms wait ends first and returns false, and the 10000 ms
        // wait sees the fetch end. The third call has nothing pending and must return in under a
        // second.
        delayMillis = 1500;
        SecurityCheck.refreshBlacklist();
        assertFalse(SecurityCheck.syncLoadBlacklist(200));
        assertTrue(SecurityCheck.syncLoadBlacklist(10000));
        long start = System.nanoTime();
        assertTrue(SecurityCheck.syncLoadBlacklist(10000));
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    @Test
    public void syncLoadReturnsWhenFetchEndsBeforeItTakesTheLock() throws Exception {
        // Reflection reaches the private static lock so that this test can hold it.
        Field field = SecurityCheck.class.getDeclaredField("blacklistLock");
        field.setAccessible(true);
        Object lock = field.get(null);
        status = 200;
        body = "[]";
        delayMillis = 500;
        // A daemon thread cannot keep the JVM alive if the call never returns.
        Thread caller = new Thread(() -> SecurityCheck.syncLoadBlacklist(0));
        caller.setDaemon(true);
        synchronized (lock) {
            // The caller reads the flag and waits for the lock; the fetch ends and waits behind it.
            SecurityCheck.refreshBlacklist();
            caller.start();
            // Waits until two threads are BLOCKED with a SecurityCheck frame (or one of its nested
            // classes) on top: the caller and the ending fetch, both waiting for the lock held
            // here.
            while (Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> e.getKey().getState() == Thread.State.BLOCKED)
                    .filter(e -> e.getValue().length > 0 && e.getValue()[0].getClassName().startsWith(SecurityCheck.class.getName()))
                    .count() < 2) {
                Thread.sleep(50);
            }
        }
        // Once the lock is released, the caller must notice that the fetch already ended instead
        // of waiting on for it; the join is bounded at 5 s.
        caller.join(5000);
        assertFalse(caller.isAlive());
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
