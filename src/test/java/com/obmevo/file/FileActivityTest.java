/*
 * Drives the camera file list against files that CameraSupport's camera serves from cameraMedia,
 * while local copies land in Info.MediaPath. Before each test a 125400 ms movie and a three-byte
 * photo are written, so open() can wait for exactly two rows. @After removes both local copies so
 * the next test starts with none. The tests cover download and play, resuming a partial copy, a
 * failed download, single deletes with the camera-side box on or off, and delete all.
 */
package com.obmevo.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obmevo.CameraSupport;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.player.MoviePlayerActivity;
import com.tortetec.util.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest extends CameraSupport {
    private File clip;

    @Before
    public void cameraFiles() throws Exception {
        // each test has a new app folder, so the work folder is chosen again as on a new start
        Info.MediaPath = null;
        // The clip is kept in a field so later checks can compare the local copy's length and
        // bytes against it.
        clip = new File(cameraMedia, "clip.mp4");
        writeMovie(clip, 125400);
        Files.write(new File(cameraMedia, "shot.jpg").toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void deleteLocalCopies() {
        // Both possible copies are removed, and File.delete just returns false on a missing file,
        // so tests that never download still pass through here.
        new File(Info.MediaPath, "clip.mp4").delete();
        new File(Info.MediaPath, "shot.jpg").delete();
    }

    /**
     * The listing arrives after setup returns, so open() waits until both camera files are rows.
     */
    private FileActivity open() {
        FileActivity a = Robolectric.buildActivity(FileActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.file_grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        return a;
    }

    /**
     * Builds a fresh view for the named row so tags and buttons are as the adapter currently sets
     * them, and fails with the name if no row has it.
     */
    private static View row(FileActivity a, String name) {
        GridView grid = a.findViewById(R.id.file_grid_view);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileItem) adapter.getItem(i)).NAME.equals(name)) return adapter.getView(i, null, grid);
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Clicks the clip's download button, waits for the item's percent to reach 100, then checks
     * that the local copy has the camera file's length.
     */
    private FileItem download(FileActivity a) {
        View button = row(a, "clip.mp4").findViewById(R.id.file_item_download_button);
        // The item is read from the button's tag before the click so the wait polls the same
        // object that the download updates.
        FileItem item = (FileItem) button.getTag(R.id.file_item);
        button.performClick();
        waitFor(() -> item.percent >= 100);
        assertEquals(clip.length(), new File(Info.MediaPath, "clip.mp4").length());
        return item;
    }

    @Test
    public void aDownloadReachesAHundredPercentThenTheRowShowsItsThumbnailAndPlays() throws Exception {
        FileActivity a = open();
        // Opening the list leaves the value "2" under key 3001 on the camera.
        assertEquals("2", camera.values.get("3001"));
        FileItem item = download(a);

        // The row is rebuilt after the download so its tags reflect the new state.
        View button = row(a, "clip.mp4").findViewById(R.id.file_item_download_button);
        // With is_file_download true the same button plays the clip instead of fetching it, and
        // the next started activity is MoviePlayerActivity.
        assertTrue((boolean) button.getTag(R.id.is_file_download));
        waitFor(() -> item.bitmap != null);
        button.performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The extra is Info.MediaPath with the name appended directly, so the path has to end with
        // a separator.
        assertEquals(Info.MediaPath + "clip.mp4", play.getStringExtra("file"));

        // a downloaded photo opens in a viewer through the app's file provider, from the app's
        // own external files folder where Info puts the work folder
        Files.write(new File(Info.MediaPath, "shot.jpg").toPath(), new byte[]{1, 2, 3});
        // The photo copy is written by hand rather than downloaded, and the click still opens the
        // viewer, so the row goes by the file that is on disk.
        row(a, "shot.jpg").findViewById(R.id.file_item_download_button).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI maps the work folder under the external files root through the app's
        // provider authority.
        assertEquals("content://com.obmevo.app.provider/external_files/wcd/media/shot.jpg", view.getDataString());
        assertEquals("image/*", view.getType());
        // Only the read-grant bit is masked out, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void deletingWithTheBoxCheckedRemovesTheFileFromTheCameraUncheckedKeepsIt() throws Exception {
        FileActivity a = open();
        GridView grid = a.findViewById(R.id.file_grid_view);
        download(a);
        row(a, "clip.mp4").findViewById(R.id.file_item_delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Idling the main looper lets the dialog build its list before clickOnItem, and clicking
        // item 0 turns the box off so the confirmation removes only the local copy.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(Info.MediaPath, "clip.mp4").exists());
        // Both rows remain because the camera still has the clip.
        assertEquals(2, grid.getAdapter().getCount());
        // The pause gives a camera-side delete time to happen, so the clip still existing shows
        // that none was sent.
        Thread.sleep(500);
        assertTrue(clip.exists());

        // a file with no local copy offers no box, and its delete reaches the camera even after
        // the box was last unchecked
        row(a, "shot.jpg").findViewById(R.id.file_item_delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This wait is on the camera folder itself, since the photo has no local copy to remove.
        waitFor(() -> !new File(cameraMedia, "shot.jpg").exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aPartialCopyResumesAndAFailedDownloadLeavesNoCopy() throws Exception {
        FileActivity a = open();
        byte[] whole = Files.readAllBytes(clip.toPath());
        // A 1000-byte prefix of the real clip stands as a partially copied file before the
        // download starts.
        Files.write(new File(Info.MediaPath, "clip.mp4").toPath(), java.util.Arrays.copyOf(whole, 1000));
        FileItem item = download(a);
        waitFor(() -> a.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100f, item.percent, 0);
        // The copy must match the camera file byte for byte, not just in length, so the rest was
        // added after the existing 1000 bytes.
        assertTrue(java.util.Arrays.equals(whole, Files.readAllBytes(new File(Info.MediaPath, "clip.mp4").toPath())));

        View button = row(a, "shot.jpg").findViewById(R.id.file_item_download_button);
        // The camera file is removed after the row view is built, so the click asks for a file the
        // camera no longer has.
        new File(cameraMedia, "shot.jpg").delete();
        button.performClick();
        waitFor(() -> a.getString(R.string.download_failure).equals(ShadowToast.getTextOfLatestToast()));
        // A failed download must leave no empty or partial file behind.
        assertFalse(new File(Info.MediaPath, "shot.jpg").exists());
    }

    @Test
    public void deleteAllEmptiesTheCamera() {
        FileActivity a = open();
        a.findViewById(R.id.flush_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait is on the camera folder, and the grid must be empty once the folder is.
        waitFor(() -> cameraMedia.list().length == 0);
        assertEquals(0, ((GridView) a.findViewById(R.id.file_grid_view)).getAdapter().getCount());
    }
}
