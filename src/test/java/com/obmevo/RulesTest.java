/*
 * Checks BaseActivity's size and time formatting and Info's code lookups under the US locale. It
 * also checks that a command task whose activity reference has been cleared returns null.
 */
package com.obmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.obmevo.app.DeviceSelectorActivity;
import com.obmevo.info.Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The sizes, times and camera codes that the screens show. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sizesTimesAndCodesAreShownAsTheScreensSayOrNone() {
        Locale locale = Locale.getDefault();
        // The US locale fixes the decimal point, so results read "0.50KB" and not "0,50KB". The
        // previous default is restored in finally so that later tests are unaffected.
        Locale.setDefault(Locale.US);
        try {
            check();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCommandWhoseScreenWasCollectedDeliversNothing() throws Exception {
        BaseActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        BaseActivity.DeviceAsyncTask task = new BaseActivity.DeviceAsyncTask(a);
        // Clearing the weak reference stands for the activity having been collected before the
        // task runs.
        task.activityWeakReference.clear();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseActivity.DeviceParam(BaseActivity.DeviceCmd.QueryMode, "", "", ""));
        // get blocks until the background work ends. Idling the main looper afterwards runs any
        // delivery step, which must not fail.
        assertNull(task.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check() {
        BaseActivity a = Robolectric.buildActivity(DeviceSelectorActivity.class).setup().get();
        // 512 bytes gives 0.50KB, and 1048566 bytes gives 1023.99KB, so values below 1 MiB stay in
        // KB. 5/2 GiB gives 2.50GB.
        assertEquals("0.50KB", a.sizeFormat(512));
        assertEquals("1023.99KB", a.sizeFormat(1024 * 1024 - 10));
        assertEquals("1.00MB", a.sizeFormat(1024 * 1024));
        assertEquals("2.50GB", a.sizeFormat(1024L * 1024 * 1024 * 5 / 2));
        // 3725 s is 1 h 2 min 5 s. Hours are not capped at two digits: 360000 s gives "100".
        assertEquals("01:02:05", a.timeToString(3725));
        assertEquals("100:00:00", a.timeToString(360000));

        assertEquals("Playback", Info.getMode(a, "2"));
        // Unknown codes, numeric or not, give "none".
        assertEquals("none", Info.getMode(a, "3"));
        assertEquals("none", Info.getMode(a, "movie"));
        assertEquals("TV out G-sensor", Info.getDeviceCaps(a, "11"));
        assertEquals("none", Info.getDeviceCaps(a, "2"));
        assertEquals("Card locked", Info.getSDcardStatus(a, "2"));
        assertEquals("none", Info.getSDcardStatus(a, "-1"));
    }
}
