/*
 * Tests start-up under Robolectric. With storage granted, PermissionActivity makes the media and
 * log folders and opens DeviceSelectorActivity. With storage refused, it shows a tip and then the
 * app's settings page. Info.initWorkDir passes over a null external volume. CrashHandler, once
 * installed, writes a crash log and passes the exception on.
 */
package com.obmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.obmevo.app.DeviceSelectorActivity;
import com.obmevo.app.PermissionActivity;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.util.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The two storage permissions that PermissionActivity checks and requests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantedStorageMakesTheWorkFoldersAndOpensTheSelector() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The selector is opened only after some looper time, so 600 ms are run before checking
        // the folders and the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(new File(Info.MediaPath).isDirectory());
        assertTrue(new File(Info.LogPath).isDirectory());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStorageShowsTheTipThenTheAppSettings() {
        // runtime permissions start at API 23, so the request is made there too
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertNotNull(shadowOf(Robolectric.buildActivity(PermissionActivity.class).setup().get()).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Under the default test SDK, the request is made as well.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // A single denial among the results counts as refused, as the tip toast shows.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_tip), ShadowToast.getTextOfLatestToast());
        // The settings intent is started within 1100 ms of looper time, so the tip shows first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.obmevo.app", next.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** A phone whose second volume is unmounted lists a null after its own app folder. */
    public static class TwoVolumePhoneActivity extends Activity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // Returns a null entry for the second volume so that initWorkDir has to skip it.
            return new File[]{super.getExternalFilesDir(type), null};
        }
    }

    @Test
    public void anUnmountedVolumeIsPassedOverWhenTheWorkFolderIsChosen() {
        // These statics are shared with the other tests, so they are saved here and restored in
        // finally.
        String[] paths = {Info.WorkPath, Info.MediaPath, Info.LogPath};
        Activity phone = Robolectric.buildActivity(TwoVolumePhoneActivity.class).create().get();
        // Nulled so that the assertion below sees a MediaPath that initWorkDir has set again.
        Info.MediaPath = null;
        try {
            Info.initWorkDir(phone);
            // The work folder is placed under the first volume's app folder, which is not null.
            assertTrue(Info.WorkPath.startsWith(phone.getExternalFilesDir(null).getAbsolutePath()));
            assertTrue(new File(Info.MediaPath).isDirectory());
        } finally {
            Info.WorkPath = paths[0];
            Info.MediaPath = paths[1];
            Info.LogPath = paths[2];
        }
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFolderAndHandedOn() throws Exception {
        // Starting the selector installs CrashHandler as the default handler.
        Robolectric.buildActivity(DeviceSelectorActivity.class).setup();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // A recording handler is made the default, and init is then called again. Because the
        // default is no longer the CrashHandler, init keeps this handler as the one to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("camera gone");
        }, "crashing-thread");
        crashing.start();
        // The uncaught handler runs on the dying thread before the thread ends, so the log exists
        // once join returns.
        crashing.join();

        File[] logs = new File(Info.LogPath).listFiles((dir, name) -> name.endsWith("_crash.log"));
        // Exactly one crash log is expected. It is deleted at the end so that later runs still
        // find exactly one.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("crashing-thread"));
        assertTrue(log.contains("java.lang.IllegalStateException: camera gone"));
        // The stack trace includes the frame of this test's lambda.
        assertTrue(log.contains("at com.obmevo.StartTest"));
        assertEquals("camera gone", handedOn.get().getMessage());
        logs[0].delete();
    }
}
