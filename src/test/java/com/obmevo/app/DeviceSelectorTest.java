/*
 * Robolectric tests of DeviceSelectorActivity against the camera that CameraSupport starts. Left
 * and right page through the devices. The detail overlay closes on a tap and on back. Connect
 * writes the date to the camera and opens PreviewActivity. The elevation overlay appears only for
 * the second device. A value of "-1" under "3019" gives a connect error. The log button opens
 * DebugActivity.
 */
package com.obmevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obmevo.CameraSupport;
import com.obmevo.preview.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectorTest extends CameraSupport {

    private static String text(DeviceSelectorActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void leftAndRightGoThroughTheDevicesAndStopAtTheEnds() {
        DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        // The first device is shown at start, and pressing left on it keeps it.
        assertEquals("PQ1W", text(a, R.id.dev_name_view));
        a.findViewById(R.id.left_button).performClick();
        assertEquals("PQ1W", text(a, R.id.desc_title_view));

        // One right gives NVG10 with its own description and detail text. Two more rights reach
        // NVR10, and one left returns to NVG10.
        a.findViewById(R.id.right_button).performClick();
        assertEquals("NVG10", text(a, R.id.dev_name_view));
        assertTrue(text(a, R.id.device_desc_text).startsWith("NVG10: a Wi-Fi camera"));
        assertTrue(text(a, R.id.detail_view).contains("pitch, roll and heading"));
        a.findViewById(R.id.right_button).performClick();
        a.findViewById(R.id.right_button).performClick();
        assertEquals("NVR10", text(a, R.id.desc_title_view));
        a.findViewById(R.id.left_button).performClick();
        assertEquals("NVG10", text(a, R.id.desc_title_view));
    }

    @Test
    public void theDetailOverlayClosesOnTouchAndOnBack() {
        DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        View detail = a.findViewById(R.id.detail_layout);
        a.findViewById(R.id.view_detail_button).performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        // Idling lets layout run, so the views have sizes before the touch point is worked out.
        shadowOf(Looper.getMainLooper()).idle();
        // a tap on the overlay below the detail text
        View text = a.findViewById(R.id.detail_view);
        // The point lies 10 px below the detail text and inside the overlay's bottom padding,
        // which the next line asserts.
        float x = detail.getWidth() / 2f, y = text.getBottom() + 10;
        assertTrue(y < detail.getHeight() - detail.getPaddingBottom());
        long now = SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down event alone keeps the overlay open; it closes on the matching up event.
        assertEquals(View.VISIBLE, detail.getVisibility());
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.GONE, detail.getVisibility());

        a.findViewById(R.id.view_detail_button).performClick();
        // Back closes the open overlay and does not finish the selector.
        a.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void connectSetsTheCameraClockAndOpensThePreview() {
        DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        // "3005" is removed so that the wait below can only end once connect has written it again.
        camera.values.remove("3005");
        a.findViewById(R.id.connect_button).performClick();
        // The camera's replies come on pool threads, so waitFor runs the main looper until both
        // values are written.
        waitFor(() -> camera.values.containsKey("3005") && camera.values.containsKey("3006"));

        Calendar cal = Calendar.getInstance();
        // Month and day have no zero padding, and one is added to the month because Calendar
        // months start at 0. March therefore gives 3, not 03.
        assertEquals(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE), camera.values.get("3005"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlyTheDevicesWithAnElevationSensorGetTheOverlayInThePreview() {
        // Index 0 connects with the first device and index 1 with the second, which is reached by
        // one right press.
        for (int index = 0; index < 2; index++) {
            DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
            if (index == 1) a.findViewById(R.id.right_button).performClick();
            a.findViewById(R.id.connect_button).performClick();
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            // The preview is built from the intent that the selector started, so it opens for the
            // chosen device.
            PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals(index == 0 ? View.GONE : View.VISIBLE, preview.findViewById(R.id.elevation_layout).getVisibility());
        }
    }

    @Test
    public void aNegativeBatteryLevelIsAConnectError() {
        // Restored to "2" in finally so that the other tests can still connect.
        camera.values.put("3019", "-1");
        try {
            DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
            a.findViewById(R.id.connect_button).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
            // On a connect error the selector opens no screen.
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            camera.values.put("3019", "2");
        }
    }

    @Test
    public void logOpensTheDebugScreen() {
        DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        a.findViewById(R.id.log_button).performClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
