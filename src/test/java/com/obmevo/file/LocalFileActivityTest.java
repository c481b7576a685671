/*
 * Exercises the local media browser on files written straight into Info.MediaPath, with no camera
 * involved. open() sets up DeviceSelectorActivity first and only then writes the named files with
 * rising modified times, then waits for the loading text to go. The tests check the folder label,
 * that only .jpg and .mp4 files are listed newest first, which player each kind opens, single
 * delete and delete all, and that back opens the preview.
 */
package com.obmevo.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obmevo.CameraSupport;
import com.obmevo.app.DeviceSelectorActivity;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.player.MoviePlayerActivity;
import com.obmevo.player.PhotoPlayerActivity;
import com.obmevo.preview.PreviewActivity;
import com.tortetec.util.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalFileActivityTest {

    private static LocalFileActivity open(String... names) throws Exception {
        Robolectric.buildActivity(DeviceSelectorActivity.class).setup();
        // Each file gets 60 s more than the one before, so the last name passed is the newest:
        // old.jpg at 1_600_000_060_000, mid.mp4 at +120_000, new.jpg at +180_000 and notes.txt at
        // +240_000.
        long time = 1_600_000_000_000L;
        for (String name : names) {
            File f = new File(Info.MediaPath, name);
            Files.write(f.toPath(), new byte[]{1, 2, 3});
            f.setLastModified(time += 60_000);
        }
        LocalFileActivity a = Robolectric.buildActivity(LocalFileActivity.class).setup().get();
        // The loading text turns GONE once the listing is done, which is the only sign the test
        // waits on.
        CameraSupport.waitFor(() -> a.findViewById(R.id.file_loading_text).getVisibility() == View.GONE);
        return a;
    }

    private static ListAdapter list(LocalFileActivity a) {
        return ((GridView) a.findViewById(R.id.file_grid_view)).getAdapter();
    }

    /**
     * Builds a fresh view for the row at position and clicks the button with the given id inside
     * it.
     */
    private static void click(LocalFileActivity a, int position, int button) {
        GridView grid = a.findViewById(R.id.file_grid_view);
        grid.getAdapter().getView(position, null, grid).findViewById(button).performClick();
    }

    @Test
    public void listsNewestFirstPlaysAndDeletesOne() throws Exception {
        LocalFileActivity a = open("old.jpg", "mid.mp4", "new.jpg", "notes.txt");
        assertEquals("Media folder: " + Info.MediaPath, ((TextView) a.findViewById(R.id.file_path_view)).getText().toString());
        // notes.txt is newest but is not listed, leaving three rows.
        assertEquals(3, list(a).getCount());
        // new.jpg heads the list even though notes.txt is newer, because the text file is left
        // out.
        assertEquals("new.jpg", ((FileItem) list(a).getItem(0)).NAME);
        assertEquals("old.jpg", ((FileItem) list(a).getItem(2)).NAME);

        // On a local row the download button opens the file, and a .jpg goes to
        // PhotoPlayerActivity with its absolute path.
        click(a, 0, R.id.file_item_download_button);
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPlayerActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(new File(Info.MediaPath, "new.jpg").getAbsolutePath(), photo.getStringExtra("file"));
        // Position 1 is mid.mp4, which opens in MoviePlayerActivity.
        click(a, 1, R.id.file_item_download_button);
        assertEquals(MoviePlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(a, 1, R.id.file_item_delete_button);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row count drops only after the confirmed delete has finished.
        CameraSupport.waitFor(() -> list(a).getCount() == 2);
        assertFalse(new File(Info.MediaPath, "mid.mp4").exists());
    }

    @Test
    public void deleteAllEmptiesTheMediaFolderAndBackOpensThePreview() throws Exception {
        LocalFileActivity a = open("a.jpg", "b.mp4");
        a.findViewById(R.id.flush_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions are needed, since the list may empty before the last file is gone from
        // disk.
        CameraSupport.waitFor(() -> list(a).getCount() == 0 && !new File(Info.MediaPath, "b.mp4").exists());
        assertFalse(new File(Info.MediaPath, "a.jpg").exists());

        // Back starts PreviewActivity instead of only closing this screen.
        a.onBackPressed();
        assertEquals(PreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
