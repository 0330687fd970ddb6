package com.caldario.u3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.caldario.and.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Example, not a test of the suite: launches ExampleGameActivity on a simulated device with the
 * packages of -Dinstalled (comma-separated) and runs it for 20 s of the main looper's time. Run
 * in a JVM of its own (README), since the security dialog ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        for (String packageName : System.getProperty("installed", "").split(",")) {
            if (packageName.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            System.out.println("installed: " + packageName);
        }
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        for (int second = 1; second <= 20; second++) {
            Thread.sleep(300); // real time for the polling's check thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Dialog dialog = ShadowDialog.getLatestDialog();
            String shown = dialog == null ? "game running"
                    : "dialog: " + ((TextView) dialog.findViewById(R.id.content_tv)).getText();
            System.out.println(second + " s: " + shown);
        }
        game.pause().stop().destroy();
    }
}
