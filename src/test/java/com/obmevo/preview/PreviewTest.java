/*
 * Runs PreviewActivity against CameraSupport's camera, putting values under command keys before
 * setup and reading camera.values afterwards to see what the screen sent. The tests cover the
 * elevation overlay's readings and compass ticks, reticle moves and clamping at the grid corner, a
 * photo option spinner, taking a photo and recording, the navigation buttons, and the cover hiding
 * once the live stream reaches the player.
 */
package com.obmevo.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmevo.CameraSupport;
import com.obmevo.app.R;
import com.obmevo.file.FileActivity;
import com.obmevo.file.LocalFileActivity;
import com.obmevo.info.Info;
import com.obmevo.info.DeviceInfoActivity;
import com.obmevo.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends CameraSupport {

    private static String text(PreviewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theElevationOverlayShowsTheCameraRotationAndResumePutsItInMovieMode() {
        // Starting from "2" means the final check for "1" proves the screen wrote that value
        // itself.
        camera.values.put("3001", "2");
        // The three semicolon-separated fields show as left " 12" (12.4 cut to a whole number and
        // padded to three characters), right " -3" and top "W 250".
        camera.values.put("3039", "12.4;-3;250");
        Info.isSupportElevation = true;
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        View elevation = a.findViewById(R.id.elevation_view);
        waitFor(() -> {
            // The view is drawn into an offscreen bitmap on each poll, because the check depends
            // on its drawing having run.
            elevation.draw(new Canvas(Bitmap.createBitmap(elevation.getWidth(), elevation.getHeight(), Bitmap.Config.ARGB_8888)));
            return text(a, R.id.top_elevation_text).equals("W 250");
        });
        assertEquals(" 12", text(a, R.id.left_elevation_text));
        assertEquals(" -3", text(a, R.id.right_elevation_text));
        // the readings stand beside the scales' centre marks, at half the view's height
        for (int id : new int[]{R.id.left_elevation_text, R.id.right_elevation_text}) {
            View reading = a.findViewById(id);
            // Each reading's centre must sit within 1 pixel of half the overlay's height.
            assertEquals(elevation.getHeight() / 2f, reading.getY() + reading.getHeight() / 2f, 1);
        }
        // the compass ticks follow the compass: 250 at the centre tick (of 0..20) is a long tick,
        // so are 240 and 260 at the ends, and 245 and 255 are the middle ones
        List<Float> compassTicks = new ArrayList<>();
        // The Canvas subclass records every vertical line that starts at y 0, keeping its end y as
        // the tick length.
        elevation.draw(new Canvas(Bitmap.createBitmap(elevation.getWidth(), elevation.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (startY == 0 && startX == stopX) compassTicks.add(stopY);
            }
        });
        assertEquals(21, compassTicks.size());
        for (int i = 0; i <= 20; i++) {
            // Index 0, 10 and 20 (240, 250, 260) are 32 long, index 5 and 15 (245, 255) are 16,
            // and all the others are 8.
            assertEquals("tick " + i, i % 10 == 0 ? 32 : i % 5 == 0 ? 16 : 8, compassTicks.get(i), 0);
        }
        assertEquals("1", camera.values.get("3001"));
    }

    @Test
    public void theReticleTakesTheCameraPositionAndAMoveReachesTheCamera() {
        // The value "100:55" shows in the reticle text as "(100, 55)".
        camera.values.put("3041", "100:55");
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        a.findViewById(R.id.quasi_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.quasi_options_layout).getVisibility());
        waitFor(() -> text(a, R.id.center_quasi_text).equals("(100, 55)"));

        // Right adds 1 to the first number ("101:55") and up takes 1 from the second ("101:54").
        a.findViewById(R.id.quasi_right_button).performClick();
        waitFor(() -> "101:55".equals(camera.values.get("3041")));
        a.findViewById(R.id.quasi_up_button).performClick();
        waitFor(() -> "101:54".equals(camera.values.get("3041")));
    }

    @Test
    public void aMoveOutwardAtTheGridCornerLeavesTheCameraAtTheCorner() {
        // "200:110" is the grid corner, so each outward move must still send a value, and the
        // value sent must be the corner.
        camera.values.put("3041", "200:110");
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        a.findViewById(R.id.quasi_button).performClick();
        waitFor(() -> text(a, R.id.center_quasi_text).equals("(200, 110)"));
        View touch = a.findViewById(R.id.quasi_touch_layout);
        long now = SystemClock.uptimeMillis();
        // Right, Down, and a drag that ends past the touch area's corner
        Runnable[] moves = {
                () -> a.findViewById(R.id.quasi_right_button).performClick(),
                () -> a.findViewById(R.id.quasi_down_button).performClick(),
                () -> touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, touch.getWidth() + 50, touch.getHeight() + 50, 0)),
        };
        for (Runnable move : moves) {
            // The marker value lets the wait end only once the move has reached the camera, after
            // which the corner position must be what was written.
            camera.values.put("3041", "sent?");
            move.run();
            waitFor(() -> !"sent?".equals(camera.values.get("3041")));
            assertEquals("200:110", camera.values.get("3041"));
        }
    }

    @Test
    public void aPhotoOptionIsOfferedAtItsValueAndAChangeReachesTheCamera() {
        // The value "2" selects position 2, which reads "Night".
        camera.values.put("3042", "2");
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        a.findViewById(R.id.photo_options_button).performClick();
        Spinner color = a.findViewById(R.id.preview_color_spinner);
        waitFor(() -> color.getAdapter() != null && color.getAdapter().getCount() == 3);
        assertEquals(2, color.getSelectedItemPosition());
        assertEquals("Night", color.getSelectedItem());

        color.setSelection(1);
        // Choosing position 1 sends "1" under the same key.
        waitFor(() -> "1".equals(camera.values.get("3042")));
    }

    @Test
    public void aPhotoAndARecordingReachTheCamera() {
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        a.findViewById(R.id.take_photo_button).performClick();
        // A photo adds one file to cameraMedia, and its name must end in .jpg.
        waitFor(() -> cameraMedia.list().length == 1);
        waitFor(() -> a.getString(R.string.photo_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cameraMedia.list()[0].endsWith(".jpg"));

        a.findViewById(R.id.record_button).performClick();
        // The first record click sends "1" under 2001 and switches the label to record_stop, and
        // the second sends "0" and switches it back.
        waitFor(() -> "1".equals(camera.values.get("2001")));
        waitFor(() -> text(a, R.id.record_button).equals(a.getString(R.string.record_stop)));
        a.findViewById(R.id.record_button).performClick();
        waitFor(() -> "0".equals(camera.values.get("2001")));
        waitFor(() -> ((Button) a.findViewById(R.id.record_button)).getText().toString().equals(a.getString(R.string.record_start)));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        int[] buttons = {R.id.file_button, R.id.local_file_button, R.id.settings_button, R.id.info_button};
        Class<?>[] screens = {FileActivity.class, LocalFileActivity.class, SettingsActivity.class, DeviceInfoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each button gets a fresh preview because every click also finishes the activity.
            PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void theCoverGoesOnceTheLiveStreamReachesThePlayer() {
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity a = controller.get();
        SurfaceView surface = a.findViewById(R.id.preview_surface_view);
        SurfaceHolder holder = surface.getHolder();
        // The test calls each registered callback by hand, since the surface is not created for
        // the view here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The cover is up as soon as the surface exists and goes away only once the stream
        // arrives.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cover).getVisibility());
        waitFor(() -> a.findViewById(R.id.cover).getVisibility() == View.GONE);
        // The activity is taken through pause, stop and destroy so its teardown runs inside this
        // test.
        controller.pause().stop().destroy();
    }
}
