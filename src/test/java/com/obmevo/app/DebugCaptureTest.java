/*
 * Checks that DebugActivity's checkbox turns log capture on and off. Checking it sets
 * Debug.isDebug, shows the success toast and shows a file path under Info.LogPath ending in
 * "_debug.log". Unchecking it clears the flag and shows the closing tip.
 */
package com.obmevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.obmevo.info.Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugCaptureTest {

    @Test
    public void theBoxStartsAndStopsTheLogCapture() throws Exception {
        Robolectric.buildActivity(DeviceSelectorActivity.class).setup();
        DebugActivity a = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The screen shows the log folder before any capture starts.
        assertEquals(Info.LogPath, ((TextView) a.findViewById(R.id.debug_log_path_text)).getText().toString());

        ((CheckBox) a.findViewById(R.id.start_debug_mode)).setChecked(true);
        assertTrue(Debug.isDebug());
        assertEquals(a.getString(R.string.debug_tip_success), ShadowToast.getTextOfLatestToast());
        String path = ((TextView) a.findViewById(R.id.debug_file_path_text)).getText().toString();
        // The capture file is named inside the log folder with the "_debug.log" suffix.
        assertTrue(path.startsWith(Info.LogPath) && path.endsWith("_debug.log"));
        File log = new File(path);
        // The file fills without the looper's help, so the loop below polls its size every 20 ms
        // for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (log.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(log.length() > 0);

        ((CheckBox) a.findViewById(R.id.start_debug_mode)).setChecked(false);
        // Unchecking stops the capture straight away; no looper time is needed.
        assertFalse(Debug.isDebug());
        assertEquals(a.getString(R.string.debug_close_tip), ShadowToast.getTextOfLatestToast());
    }
}
