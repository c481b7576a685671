/*
 * Opens SettingsActivity against CameraSupport's camera. open() waits for the power-off spinner's
 * adapter as the sign that the menus are filled. One test checks that the spinners start at the
 * camera's values, that a change sends the new value under its key with a success toast, and that
 * back opens the preview. The other checks that format and factory reset reach the camera only
 * after the positive button.
 */
package com.obmevo.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import com.obmevo.CameraSupport;
import com.obmevo.app.R;
import com.obmevo.preview.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CameraSupport {

    private static SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner powerOff = a.findViewById(R.id.auto_close_time_spinner);
        waitFor(() -> powerOff.getAdapter() != null);
        return a;
    }

    @Test
    public void theCameraMenusAreOfferedAtTheirValuesAndAChangeReachesTheCamera() {
        // The values "2" and "1" show as "3 min" and "PAL", and the power-off menu has four
        // entries.
        camera.values.put("3007", "2");
        camera.values.put("3009", "1");
        SettingsActivity a = open();
        Spinner powerOff = a.findViewById(R.id.auto_close_time_spinner);
        assertEquals(4, powerOff.getAdapter().getCount());
        assertEquals("3 min", powerOff.getSelectedItem());
        assertEquals("PAL", ((Spinner) a.findViewById(R.id.tv_format_out_spinner)).getSelectedItem());
        assertEquals("English", ((Spinner) a.findViewById(R.id.language_spinner)).getSelectedItem());

        ((Spinner) a.findViewById(R.id.language_spinner)).setSelection(2);
        // Language position 2 sends "2" under 3008 and then shows the set_success toast.
        waitFor(() -> "2".equals(camera.values.get("3008")));
        waitFor(() -> a.getString(R.string.set_success).equals(ShadowToast.getTextOfLatestToast()));
        ((Spinner) a.findViewById(R.id.pip_style_spinner)).setSelection(3);
        // PiP style position 3 sends "3" under 3028.
        waitFor(() -> "3".equals(camera.values.get("3028")));

        a.onBackPressed();
        assertEquals(PreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formatAndFactoryResetRunAfterTheConfirmation() throws Exception {
        // A one-byte file gives the format something to erase.
        Files.write(new File(cameraMedia, "clip.mp4").toPath(), new byte[]{1});
        SettingsActivity a = open();
        a.findViewById(R.id.format_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Format Internal memory?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button, the pause gives any wrongly sent format time to act before
        // the file is checked to still be there.
        Thread.sleep(300);
        assertEquals(1, cameraMedia.list().length);
        a.findViewById(R.id.format_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> cameraMedia.list().length == 0);

        // Setting "1" first means the later "0" proves the reset reached the camera.
        camera.values.put("3008", "1");
        a.findViewById(R.id.reset_factory_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "0".equals(camera.values.get("3008")));
    }
}
