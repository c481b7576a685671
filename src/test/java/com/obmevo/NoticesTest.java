package com.obmevo;

import android.util.Log;

import com.obmevo.info.DeviceInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/** The camera's notices reach the open screen's onWifiEventChange, its position onGpsChange. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends CameraSupport {

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WCD_APP_BaseActivity")) {
            if (item.type == Log.INFO && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void aChangeOnTheCameraAndItsPositionReachTheOpenScreen() {
        Robolectric.buildActivity(DeviceInfoActivity.class).setup();
        ShadowLog.clear();
        // The screen's notice connection may still be on its way: change the language until one arrives.
        AtomicInteger language = new AtomicInteger();
        waitFor(() -> {
            camera.command("3008", "" + language.incrementAndGet() % 2, null);
            return logged(" info:4 string:setting changed");
        });
        waitFor(() -> logged("lati:22.5431 longi:113.9365"));
    }
}
