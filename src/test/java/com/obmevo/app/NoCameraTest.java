/*
 * Runs three screens and the HTTP helper without the CameraSupport base, so nothing answers the
 * app's requests, and checks that each one ends in its failure state instead of waiting forever.
 * The connect test expects an error toast and no next screen. The stalled-socket test bounds one
 * sendGet call with a 15 second future. The info test expects four rows to read "none" and the two
 * version rows to stay null.
 */
package com.obmevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.obmevo.CameraSupport;
import com.obmevo.info.DeviceInfoActivity;
import com.obmevo.info.DeviceInfoItem;
import com.tortetec.msg.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** With no camera answering, the screens do what their code says. */
@RunWith(RobolectricTestRunner.class)
public class NoCameraTest {

    @Test
    public void connectShowsTheConnectError() {
        DeviceSelectorActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        a.findViewById(R.id.connect_button).performClick();
        // The toast comes only after the connect attempt has failed, not during the click, so the
        // test polls for it.
        CameraSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
        // No started activity means a failed connect leaves the user on the selector screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aCameraThatStallsMidReplyGivesFailureInsteadOfAHang() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 on loopback keeps the
        // listener to this single local connection.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = stalled.accept()) {
                    // The header promises a 100-byte body but only five bytes follow, so a reader
                    // that waits for the full body would block here.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<?xml".getBytes());
                    while (s.getInputStream().read() != -1) {
                        // the reply stalls until the app gives up and closes the connection
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // The request runs in a FutureTask on its own thread so the test can bound it with
            // get's timeout instead of hanging the runner.
            FutureTask<String> get = new FutureTask<>(() -> HttpRequest.sendGet("http://127.0.0.1:" + stalled.getLocalPort() + "/?custom=1&cmd=3039"));
            new Thread(get).start();
            // get throws TimeoutException if sendGet has not returned within 15 seconds, which
            // fails the test.
            assertEquals("failure", get.get(15, TimeUnit.SECONDS));
        }
    }

    @Test
    public void deviceInfoKeepsNone() throws Exception {
        DeviceInfoActivity a = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        // The fixed sleep gives the info requests time to fail before the grid is read.
        Thread.sleep(3000);
        CameraSupport.waitFor(() -> true);
        GridView grid = a.findViewById(R.id.info_grid_view);
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            String value = ((DeviceInfoItem) grid.getAdapter().getItem(i)).getValue();
            // The loop index doubles as the DEV_INFO row constant, so the two version rows are
            // matched against null and every other row against "none".
            assertEquals("row " + i, i == DeviceInfoItem.DEV_INFO_DEVICE_VERSION || i == DeviceInfoItem.DEV_INFO_SDK_VERSION ? null : "none", value);
        }
    }
}
