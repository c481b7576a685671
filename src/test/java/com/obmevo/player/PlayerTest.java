/*
 * Plays a generated movie and a generated photo without a camera. The movie test calls the
 * texture's surface listener by hand, since playback starts only after the surface is available,
 * then steps the paused main looper with idle() so playback time advances in simulated
 * milliseconds. The seek bar counts whole seconds, and the checks cover length, running time,
 * pause, seek, rewind and back. The photo test writes a 40 by 30 JPEG and checks that the viewer
 * decodes it.
 */
package com.obmevo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmevo.CameraSupport;
import com.obmevo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static String text(MoviePlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, which is what moves
     * the seek bar in these tests.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theMoviePlaysWithItsLengthRunningTimeSeekPauseRewindAndBack() throws Exception {
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.mp4");
        // 125400 ms gives a stop time of "00:02:05" and a seek bar maximum of 125, with the extra
        // 0.4 s dropped.
        CameraSupport.writeMovie(movie, 125400);
        Intent intent = new Intent().putExtra("file", movie.getPath()).putExtra("name", "trip.mp4");
        MoviePlayerActivity a = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        assertEquals("trip.mp4", text(a, R.id.title_view));
        TextureView texture = a.findViewById(R.id.movie_texture_view);
        // The test hands the listener a fresh SurfaceTexture at 320 by 240, because the surface is
        // not created for the view here.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // idle(0) runs the tasks that are already posted without moving the clock.
        idle(0);

        assertEquals("00:02:05", text(a, R.id.stop_time_text));
        assertEquals(View.GONE, a.findViewById(R.id.cover).getVisibility());
        SeekBar seekBar = a.findViewById(R.id.seek_bar);
        assertEquals(125, seekBar.getMax());
        idle(3100);
        int running = seekBar.getProgress();
        // After 3.1 s of clock, a range from 3 to 5 allows for rounding and for time spent
        // starting.
        assertTrue(running >= 3 && running <= 5);
        // The start time text uses the same whole seconds as the progress, zero padded, for
        // example "00:00:03".
        assertEquals(String.format("00:00:%02d", running), text(a, R.id.start_time_text));

        a.findViewById(R.id.play_pause_button).performClick();
        // The 600 ms step lets the pause take effect before sampling, and the progress must then
        // hold still for the next 2 s.
        idle(600);
        running = seekBar.getProgress();
        idle(2000);
        assertEquals(running, seekBar.getProgress());
        a.findViewById(R.id.play_pause_button).performClick();

        seekBar.setProgress(60);
        // setProgress alone does not seek; the stop-tracking callback sends the new position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(1000);
        // One second after seeking to 60 the progress reads 60 or 61.
        assertTrue(seekBar.getProgress() >= 60 && seekBar.getProgress() <= 61);

        a.findViewById(R.id.flush_button).performClick();
        idle(600);
        // After the rewind and 600 ms of playing, the progress is back at 0 or 1.
        assertTrue(seekBar.getProgress() <= 1);

        a.findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void thePhotoViewerShowsTheImageWithItsName() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().putExtra("file", photo.getPath()).putExtra("name", "shot.jpg");
        PhotoPlayerActivity a = Robolectric.buildActivity(PhotoPlayerActivity.class, intent).setup().get();
        assertEquals("shot.jpg", ((TextView) a.findViewById(R.id.title_view)).getText().toString());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) a.findViewById(R.id.photo_view)).getDrawable();
        assertNotNull(shown);
        // A width of 40 shows that the bitmap came from the written file.
        assertEquals(40, shown.getBitmap().getWidth());
    }
}
