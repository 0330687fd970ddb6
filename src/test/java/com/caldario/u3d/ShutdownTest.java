package com.caldario.u3d;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: the network thread does not come back for later tests. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

    @Test
    public void shutdownEndsNetworkThread() throws Exception {
        SecurityCheck.refreshBlacklist();
        SecurityCheck.shutdown();
        Field executor = SecurityCheck.class.getDeclaredField("networkExecutor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(null)).isTerminated());
    }
}
