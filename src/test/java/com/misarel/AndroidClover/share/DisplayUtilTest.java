/*
 * Checks two device readings that DisplayUtil returns against values the test reads itself: total
 * memory from the first line of /proc/meminfo, and the platform's status_bar_height dimension.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misarel.testutil.DialogHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The device facts that the game reads through DisplayUtil. */
@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {

    @Test
    public void memoryInBytesAndStatusBarHeightInPixels() throws Exception {
        DialogHostActivity host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        String first = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        // Strips every non-digit from the first line, so a line reading "MemTotal: 16384 kB" gives
        // 16384, and getSysMemory must return that times 1024.
        long kb = Long.parseLong(first.replaceAll("[^0-9]", ""));
        assertEquals(kb * 1024, DisplayUtil.getSysMemory());

        // A zero identifier would mean the platform defines no such dimension, so both the
        // identifier and the size must be positive before the exact float comparison.
        int id = host.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertTrue(id > 0);
        float px = host.getResources().getDimension(id);
        assertTrue(px > 0);
        assertEquals(px, DisplayUtil.getStatusBarHeight(), 0f);
    }
}
