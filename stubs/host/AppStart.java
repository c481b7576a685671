/*
 * The start (the host's part, not a test): starts the stand-in camera on 127.0.0.1, then runs the
 * app in Robolectric, the phone here, from its launcher as a phone would: WcdApplication, then
 * PermissionActivity with the storage request answered with a grant, then each activity that the
 * last one starts. It writes a PNG of the screen it reaches (screen.png setting) and prints that
 * screen's texts. Run it with: mvn -q test -Dtest=AppStart
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInCamera camera = new StandInCamera(new File(System.getProperty("media.dir", "camera-media")));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obmevo.app");
            Activity activity = open(launch);
            String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                    : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                int[] granted = new int[asked.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                // The phone's own screens (its permission dialog) are not the app's to follow.
                if (next.getComponent() != null) {
                    activity = open(next);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
            }

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screen.png", "screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + activity.getClass().getName() + " (" + png + ")");
            printTexts(root);
        } finally {
            camera.close();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
