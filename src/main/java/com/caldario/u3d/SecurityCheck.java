/*
 * Decides whether the app's environment is unsafe (a debuggable build, marker strings in the
 * process's memory map, or an installed package from a blacklist) and, while polling, shows a
 * countdown dialog and then kills the process. The static initializer seeds two package names and
 * starts an asynchronous fetch of a remote JSON list on a single-thread executor. That fetch
 * always sets isBlacklistLoaded and notifies blacklistLock when it ends, so package checks and
 * syncLoadBlacklist wait only a bounded time. startSecurityPolling schedules a main-thread tick
 * every four seconds that runs isUnsafe on a new thread and, on a hit, returns to the UI thread
 * for handleSecurityViolation. All state is static and shared by every caller.
 */
package com.caldario.u3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caldario.and.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class SecurityCheck {

    /**
     * Read under a lock on the list itself by hasBlacklistPackage and replaced under the same lock
     * by parseAndUpdateBlacklist; the seeded names stay until a fetch yields at least one
     * decrypted name.
     */
    private static List<String> BLACK_PKGS = new ArrayList<>();

    /**
     * Overwritten by hasBlacklistPackage with the first installed blacklisted package it finds.
     */
    private static String black_pkg = "black_id";

    private static final Object blacklistLock = new Object();

    /**
     * Set true only in the fetch's finally block, so it means the attempt ended, not that it
     * succeeded; refreshBlacklist sets it back to false.
     */
    private static boolean isBlacklistLoaded = false;
    private static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    /**
     * A non-null JVM system property replaces the built-in address.
     */
    private static String getBlacklistUrl() {
        String configured = System.getProperty("blacklist.url");
        if (configured != null) return configured;
        return new String(new char[]{'h', 't', 't', 'p', 's', ':', '/', '/', 'f', 'i', 'l', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'g', 'a', 'm', 'e', 'p', 'a', 'c', 'k', 'a', 'g', 'e', '/', 'i', 'l', 'l', 'e', 'g', 'a', 'l', '_', 'a', 'p', 'p', '_', 'l', 'i', 's', 't', '/', 'i', 'l', 'l', 'e', 'g', 'a', 'l', '_', 'a', 'p', 'p', '_', 'l', 'i', 's', 't', '.', 'j', 's', 'o', 'n'});
    }

    /**
     * Key handed to AESUtils.decrypt for every package_id entry.
     */
    private static String getEncryptionKey() {
        return new String(new char[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});
    }

    private static String getTag() {
        return new String(new char[]{'S','e','c','u','r','i','t','y','C','h','e','c','k'});
    }

    /**
     * This getter and its neighbours each build one fixed marker from a char array; hasFridaInMaps
     * compares all of them case-insensitively.
     */
    private static String getFridaStr() {
        return new String(new char[]{'f','r','i','d','a'});
    }

    private static String getGumJsLoopStr() {
        return new String(new char[]{'g','u','m','-','j','s','-','l','o','o','p'});
    }

    private static String getGmainStr() {
        return new String(new char[]{'g','m','a','i','n'});
    }

    private static String getFridaAgentStr() {
        return new String(new char[]{'f','r','i','d','a','-','a','g','e','n','t'});
    }

    private static String getLinjectorStr() {
        return new String(new char[]{'l','i','n','j','e','c','t','o','r'});
    }

    /**
     * Each tick starts a new check thread whether or not the previous one has finished.
     */
    private static final long POLL_INTERVAL_MS = 4000L;
    private static Handler securityHandler;
    private static Runnable securityRunnable;
    /**
     * Read and written without a lock, so start and stop calls are not synchronized with each
     * other.
     */
    private static boolean isSecurityCheckRunning = false;

    static {
        BLACK_PKGS.addAll(Arrays.asList(
                "com.android.WinPix",
                "com.android.CheatEngine"
        ));

        // Runs at class load, so the first use of any member starts the network fetch.
        loadRemoteBlacklist();
    }

    /**
     * Reads the manifest flag only, so every debuggable build counts as unsafe whether or not a
     * debugger is attached.
     */
    private static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String getRenderDocStr() {
        return new String(new char[]{'r', 'e', 'n', 'd', 'e', 'r', 'd', 'o', 'c'});
    }

    /**
     * /proc/self/maps lists this process's memory mappings; a read error makes the check report
     * false.
     */
    private static boolean hasRenderDocInMaps() {
        String target = getRenderDocStr().toLowerCase();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains(target)) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Both sides are lowercased, so matching ignores case; the first matching line is logged and
     * ends the scan.
     */
    private static boolean hasFridaInMaps() {
        String frida = getFridaStr().toLowerCase();
        String gumJsLoop = getGumJsLoopStr().toLowerCase();
        String gmain = getGmainStr().toLowerCase();
        String fridaAgent = getFridaAgentStr().toLowerCase();
        String linjector = getLinjectorStr().toLowerCase();

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lowerLine = line.toLowerCase();
                if (lowerLine.contains(frida) || lowerLine.contains(gumJsLoop) || 
                    lowerLine.contains(gmain) || lowerLine.contains(fridaAgent) ||
                    lowerLine.contains(linjector)) {
                    Log.e(getTag(), "Frida library found: " + line);
                    return true;
                }
            }
        } catch (IOException ignored) {}
        return false;
    }

    private static boolean hasBlacklistPackage(Context context) {
        // Waits at most 3000 ms for the fetch to finish; after a timeout the check uses whatever
        // list is current, such as the two seeded names.
        if (!isBlacklistLoaded) {
            synchronized (blacklistLock) {
                try {
                    if (!isBlacklistLoaded) {
                        blacklistLock.wait(3000);
                    }
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
        PackageManager pm = context.getPackageManager();
        synchronized (BLACK_PKGS) {
            for (String pkg : BLACK_PKGS) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that isn't
                    // installed, so a normal return means the package is present and the first
                    // such entry wins.
                    pm.getPackageInfo(pkg, 0);
                    black_pkg = pkg;
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        }
        return false;
    }

    private static void loadRemoteBlacklist() {
        // The single executor runs fetches one at a time, so a refresh queued behind a running
        // fetch starts only after it.
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(getBlacklistUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without newlines, which JSON parsing does not need
                            // between tokens.
                            response.append(line);
                        }
                    }

                    try {
                        parseAndUpdateBlacklist(response.toString());
                    } catch (JSONException e) {
                        Log.e(getTag(), "Failed to parse blacklist JSON: " + e.getMessage());
                    }
                } else {
                    Log.e(getTag(), "Failed to load blacklist, response code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(getTag(), "Failed to load remote blacklist: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }

                // Setting the flag and notifying under the lock wakes every waiter, even after a
                // failed fetch.
                synchronized (blacklistLock) {
                    isBlacklistLoaded = true;
                    blacklistLock.notifyAll();
                }
            }
        });
    }

    /**
     * Expects an array of objects with a package_id field; optString gives an empty string for a
     * missing key, so such entries are skipped. A non-object element makes getJSONObject throw,
     * which aborts the update and leaves the old list. Example: an array of two objects, one whose
     * package_id decrypts to a name and one with no key, yields a one-entry list that replaces the
     * current list.
     */
    private static void parseAndUpdateBlacklist(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        List<String> newBlacklist = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            String encryptedPackageId = jsonArray.getJSONObject(i).optString("package_id");
            if (encryptedPackageId != null && !encryptedPackageId.isEmpty()) {
                String decryptedPackageId = AESUtils.decrypt(encryptedPackageId, getEncryptionKey());
                if (decryptedPackageId != null && !decryptedPackageId.isEmpty()) {
                    newBlacklist.add(decryptedPackageId);
                } else {
                    Log.w(getTag(), "Failed to decrypt package_id: " + encryptedPackageId);
                }
            }
        }

        // A response with nothing decryptable leaves the existing list in place rather than
        // emptying it.
        if (!newBlacklist.isEmpty()) {
            synchronized (BLACK_PKGS) {
                BLACK_PKGS.clear();
                BLACK_PKGS.addAll(newBlacklist);
            }
        }
    }

    public static void refreshBlacklist() {
        // Clearing the flag first makes later waiters block again until the new fetch ends.
        isBlacklistLoaded = false;
        loadRemoteBlacklist();
    }

    /**
     * After this, the executor rejects new tasks, so a later refreshBlacklist throws
     * RejectedExecutionException.
     */
    public static void shutdown() {
        networkExecutor.shutdown();
        try {
            // Gives a running fetch 800 ms to finish before interrupting it.
            if (!networkExecutor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                networkExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            networkExecutor.shutdownNow();
        }
    }

    public static void startSecurityPolling(Activity activity) {
        if (isSecurityCheckRunning) {
            return;
        }
        
        isSecurityCheckRunning = true;
        // Scheduling stays on the main thread; the check itself runs on a fresh thread because it
        // reads files and may block up to 3 s on the blacklist.
        securityHandler = new Handler(Looper.getMainLooper());
        securityRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    if (isUnsafe(activity)) {
                        activity.runOnUiThread(() -> {
                            handleSecurityViolation(activity);
                        });
                    }
                }).start();

                // Once stopSecurityPolling has nulled the handler, a tick that is already running
                // does not reschedule itself.
                if (securityHandler != null) {
                    securityHandler.postDelayed(this, POLL_INTERVAL_MS);
                }
            }
        };
        securityHandler.post(securityRunnable);
    }
    
    public static void stopSecurityPolling() {
        if (!isSecurityCheckRunning) {
            return;
        }
        
        isSecurityCheckRunning = false;
        if (securityHandler != null && securityRunnable != null) {
            // removeCallbacks drops only the pending tick; a check thread already started can
            // still report a violation.
            securityHandler.removeCallbacks(securityRunnable);
            securityHandler = null;
            securityRunnable = null;
        }
        Log.i(getTag(), "check stopped");
    }
    
    private static void handleSecurityViolation(Activity activity) {
        // Stopping first keeps later ticks from opening a second dialog; the activity window then
        // stops taking touches.
        stopSecurityPolling();

        activity.setFinishOnTouchOutside(false);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A one-element array lets the anonymous runnable change a value declared in this method.
        final int[] countdown = {5};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_manifest_dialog_security, null);
        builder.setView(dialogView);
        builder.setCancelable(false); 
        
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        dialog.show();

        TextView contentTv = dialogView.findViewById(R.id.content_tv);
        Button okButton = dialogView.findViewById(R.id.btn_ok);

        Handler countdownHandler = new Handler(Looper.getMainLooper());
        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Starting from 5, ticks one second apart show 4, 3, 2 and 1; the fifth tick,
                // about five seconds after the dialog opens, reaches 0 and ends the process.
                countdown[0]--;
                if (countdown[0] > 0) {
                    contentTv.setText("检测到异常环境，应用将在" + countdown[0] + "秒后退出...");
                    countdownHandler.postDelayed(this, 1000);
                } else {
                    // Dismisses only if the activity isn't finishing and the dialog is still on
                    // screen.
                    if (!activity.isFinishing() && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        };

        // The OK button ends the process at once instead of waiting for the countdown.
        okButton.setOnClickListener(v -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });

        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Returns whether the fetch attempt ended within maxWaitMillis, not whether it succeeded. A
     * value of 0 makes Object.wait block until notified, and a negative value makes it throw
     * IllegalArgumentException.
     */
    public static boolean syncLoadBlacklist(long maxWaitMillis) {
        if (isBlacklistLoaded) {
            return true;
        }

        synchronized (blacklistLock) {
            try {
                if (!isBlacklistLoaded) {
                    blacklistLock.wait(maxWaitMillis);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        return isBlacklistLoaded;
    }

    public static boolean isUnsafe(Context context) {
        // Checks run in order and stop at the first true: the manifest flag, two file scans, then
        // the package check that may block up to 3 s.
        return isDebuggable(context) || hasRenderDocInMaps() || hasFridaInMaps() || hasBlacklistPackage(context);
    }
}
