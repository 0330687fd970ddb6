/*
 * Tests SecurityCheck's local checks and its polling on a Robolectric activity. isUnsafe is tested
 * against a package on the built-in list, the app's debuggable flag, and a mapped file named after
 * each marker string. A clean device must pass every check. With a listed package, polling must
 * show a dialog that cannot be cancelled and counts down. On a clean device, polling must keep
 * ticking until it is stopped. setUp waits for the class-load fetch so that the built-in list is
 * the one in force, and tearDown stops polling so no tick stays queued for the next test.
 */
package com.caldario.u3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.caldario.and.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // flags are checked later.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The class-load fetch (pointed at a closed port) ends before the checks run.
        assertTrue(SecurityCheck.syncLoadBlacklist(15000));
    }

    @After
    public void tearDown() {
        SecurityCheck.stopSecurityPolling();
    }

    @Test
    public void cleanDeviceIsSafe() {
        assertFalse(SecurityCheck.isUnsafe(activity));
    }

    @Test
    public void builtInListedPackageIsUnsafe() {
        install("com.android.CheatEngine");
        assertTrue(SecurityCheck.isUnsafe(activity));
    }

    @Test
    public void debuggableAppIsUnsafe() {
        // Only this flag differs from cleanDeviceIsSafe, so it alone must make the result unsafe.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SecurityCheck.isUnsafe(activity));
    }

    @Test
    public void mappedFileNamedAfterAnyMarkerIsUnsafe() throws Exception {
        File dir = Files.createTempDirectory("maps").toFile();
        for (String getter : new String[]{"getFridaStr", "getGumJsLoopStr", "getGmainStr",
                "getFridaAgentStr", "getLinjectorStr", "getRenderDocStr"}) {
            // The marker getters are private static, so reflection calls them, and each result
            // names one library file.
            Method marker = SecurityCheck.class.getDeclaredMethod(getter);
            marker.setAccessible(true);
            File file = new File(dir, "lib" + marker.invoke(null) + ".so");
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // One byte is written so that the file is long enough for the one-byte mapping
                // below.
                raf.write(1);
                MappedByteBuffer mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 1);
                assertTrue(getter, SecurityCheck.isUnsafe(activity));
                // MappedByteBuffer has no public unmap, and closing the file keeps the mapping, so
                // the cleaner releases it before the next assertion expects a safe result.
                unmap(mapped);
            }
            assertFalse(getter, SecurityCheck.isUnsafe(activity));
        }
    }

    @Test
    public void pollingShowsCountdownDialogWhenUnsafe() throws Exception {
        install("com.android.WinPix");
        SecurityCheck.startSecurityPolling(activity);
        AlertDialog dialog = awaitDialog();
        assertNotNull("security dialog shown", dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        // The activity's window is made untouchable while the dialog is up.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // This log message shows that polling stopped once the unsafe result was found.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "check stopped".equals(log.msg)));

        TextView content = dialog.findViewById(R.id.content_tv);
        assertEquals(activity.getString(R.string.security_dialog_message), content.getText().toString());
        assertNotNull(dialog.findViewById(R.id.btn_ok));
        // Each second of looper time lowers the number of seconds shown by one, from 4 down to 1.
        for (int left = 4; left >= 1; left--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("检测到异常环境，应用将在" + left + "秒后退出...", content.getText().toString());
        }
        // One more second ends the process (System.exit), which would end this JVM.
    }

    @Test
    public void pollingOnCleanDeviceTicksUntilStopped() throws Exception {
        SecurityCheck.startSecurityPolling(activity);
        // Starting a second time while polling runs must not show a dialog or break the tick
        // below.
        SecurityCheck.startSecurityPolling(activity);
        assertNull(awaitDialog());
        // The next main-looper task lies exactly 4 s after the current uptime, so a tick is still
        // scheduled.
        assertEquals(Duration.ofSeconds(4), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));

        SecurityCheck.stopSecurityPolling();
        // ZERO means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs the polling's ticks for 12 s of looper time, giving each tick's thread time to report. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Three rounds of 4 s of looper time give the 12 s named above.
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Real time for the check's thread to finish and post its result to the main looper;
            // the next idle runs that result.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null) return (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        return null;
    }

    private static void unmap(MappedByteBuffer mapped) throws Exception {
        // Unsafe.invokeCleaner is reached through the private theUnsafe singleton.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        unsafe.getClass().getMethod("invokeCleaner", java.nio.ByteBuffer.class).invoke(unsafe, mapped);
    }
}
