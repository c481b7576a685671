/*
 * Checks that the info grid shows what the camera answers and that flush_button asks again. The
 * battery row maps the value under key 3019: "2" reads "40%-60%", "5" reads the battery_change
 * string, "4" reads " 0%-20%" with a leading space, and "9" falls back to "none". The other rows
 * are checked once the battery row has filled.
 */
package com.obmevo.info;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.obmevo.CameraSupport;
import com.obmevo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends CameraSupport {

    /**
     * Reads the value of the grid row at a DEV_INFO index.
     */
    private static String value(DeviceInfoActivity a, int row) {
        return ((DeviceInfoItem) ((GridView) a.findViewById(R.id.info_grid_view)).getAdapter().getItem(row)).getValue();
    }

    @Test
    public void showsTheCameraVersionsWifiModeAndBatteryAndRefreshAsksAgain() {
        camera.values.put("3019", "2");
        DeviceInfoActivity a = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        // The battery row fills after setup returns, so the test waits on it before reading the
        // other rows.
        waitFor(() -> "40%-60%".equals(value(a, DeviceInfoItem.DEV_INFO_BATTERY_STATUS)));
        assertEquals("STANDIN-FW-1.0", value(a, DeviceInfoItem.DEV_INFO_DEVICE_VERSION));
        assertEquals("STANDIN-SDK-1.0", value(a, DeviceInfoItem.DEV_INFO_SDK_VERSION));
        assertEquals("CAMERA-STANDIN", value(a, DeviceInfoItem.DEV_INFO_WIFI_NAME));
        assertEquals("12345678", value(a, DeviceInfoItem.DEV_INFO_WIFI_PASSWORD));
        assertEquals("Movie", value(a, DeviceInfoItem.DEV_INFO_DEVICE_MODE));

        // The camera value is changed before each click so the refresh has to fetch it again to
        // show the new text.
        camera.values.put("3019", "5");
        a.findViewById(R.id.flush_button).performClick();
        waitFor(() -> a.getString(R.string.battery_change).equals(value(a, DeviceInfoItem.DEV_INFO_BATTERY_STATUS)));
        camera.values.put("3019", "4");
        a.findViewById(R.id.flush_button).performClick();
        waitFor(() -> " 0%-20%".equals(value(a, DeviceInfoItem.DEV_INFO_BATTERY_STATUS)));
        camera.values.put("3019", "9");
        a.findViewById(R.id.flush_button).performClick();
        waitFor(() -> "none".equals(value(a, DeviceInfoItem.DEV_INFO_BATTERY_STATUS)));
        // Puts back the value this test started with.
        camera.values.put("3019", "2");
    }
}
