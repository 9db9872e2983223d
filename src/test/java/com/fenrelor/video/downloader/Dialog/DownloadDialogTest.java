/*
 * Drives the format and download dialogs through HomeActivity under Robolectric and checks what
 * they show and what they store. Each test starts from the dialog parameters that setUp puts into
 * the shared Model singleton. It then picks a row of the select dialog or shows the Twitter dialog
 * directly, and reads the dialog's views, Model's fields and the list that StateSaveActivity reads
 * back. Work posted to the main thread is run with idle() before each check.
 */
package com.fenrelor.video.downloader.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadDlgParams;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import lib.folderpicker.FolderPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    private HomeActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two video rows, HD then SD, with their qualities and sizes at matching indexes, plus one
        // audio stream; row 1 therefore means sd.mp4, 360p and 1.0 MB.
        DownloadDlgParams dlgParams = new DownloadDlgParams();
        dlgParams.setTitle("A film");
        dlgParams.setSiteURL("https://vimeo.com/1");
        dlgParams.setVideoStringArrayList(new ArrayList<>(Arrays.asList("http://localhost/hd.mp4", "http://localhost/sd.mp4")));
        dlgParams.setVideoQualityStringArrayList(new ArrayList<>(Arrays.asList("720p", "360p")));
        dlgParams.setVideoSizeStringArrayList(new ArrayList<>(Arrays.asList("2.0 MB", "1.0 MB")));
        dlgParams.setAudioURL("http://localhost/audio.m4a");
        dlgParams.setAudioSize("300 kB");
        Model.getInstance().currentDownloadDlgParams = dlgParams;
        Model.getInstance().currentDownloadParams = new DownloadParams();
    }

    private void idle() {
        // Runs the tasks already queued on the main looper; dialog shows and fragment transactions
        // are posted there, so the views looked up next may not exist before this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the select dialog as HomeActivity does, picks a row, and returns the download dialog's view. */
    private View pick(int row) {
        activity.showSelectDialog();
        idle();
        ListView formats = (ListView) Model.getInstance().downloadSelectDialog.getView();
        formats.performItemClick(formats.getChildAt(row), row, row);
        idle();
        // Comparing getClass rather than using instanceof requires exactly DownloadDialog, so a
        // pick that opened some subclass would fail here.
        assertEquals(DownloadDialog.class, Model.getInstance().downloadDialog.getClass());
        return Model.getInstance().downloadDialog.getView();
    }

    private String text(View view, int id) {
        // The cast also covers the file path field, since an EditText is a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void vimeoQualityIsShownThenStoredFirstAndListed() {
        Model.getInstance().currentID = 3;
        View view = pick(1);
        assertEquals("MP4", text(view, R.id.download_dlg_type_textview));
        assertEquals("1.0 MB", text(view, R.id.download_dlg_filesize_textview));
        // Only the shape of the name is checked: Vimeo, a space, a run of digits and three
        // two-digit groups joined by underscores, then .mp4, for example Vimeo 7_01_02_03.mp4.
        assertTrue(text(view, R.id.download_dlg_filename_textview).matches("Vimeo \\d+_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        assertTrue(text(view, R.id.download_dlg_filepath_edittext).endsWith("/Download/Vimeo/"));

        view.findViewById(R.id.download_dlg_download_textview).performClick();
        idle();
        // The entry this click stored is expected first in the list read back.
        DownloadParams stored = StateSaveActivity.readDownloadParams(activity).get(0);
        assertEquals("http://localhost/sd.mp4", stored.getVideoURL());
        assertEquals("360p", stored.getFileQuality());
        assertNotEquals(0, stored.getId());
        assertNotEquals(0, stored.getFirstSaveTime());
        assertEquals(-1, stored.getDownloadID());
        assertEquals(-1, stored.getAudioDownloadID());
        // The list's first row must hold the stored entry, so a new download is expected at the
        // top.
        assertEquals(stored.getId(), Model.getInstance().downloadAdapter.getItem(0).getId());
        assertEquals(View.VISIBLE, Model.getInstance().downloadListView.getVisibility());
    }

    @Test
    public void facebookAudioIsPickedAsAudio() {
        Model.getInstance().currentID = 2;
        // With hasAudio set, the select list gets a third row after the two video rows, and row 2
        // picks that audio row.
        Model.getInstance().currentDownloadDlgParams.setHasAudio(true);
        View view = pick(2);
        assertEquals("audio", Model.getInstance().currentDownloadParams.getFileType());
        assertEquals("http://localhost/audio.m4a", Model.getInstance().currentDownloadParams.getVideoURL());
        assertEquals(View.VISIBLE, view.findViewById(R.id.download_audio_mark).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.download_video_mark).getVisibility());
    }

    @Test
    public void folderPickerResultChangesTheStoredFolder() {
        Model.getInstance().currentID = 3;
        View view = pick(0);
        view.findViewById(R.id.download_dlg_dirpath_change_textivew).performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getStringExtra("location").endsWith("/Download/Vimeo/"));

        // receiveResult finds the request code used when this intent was started and delivers the
        // picked path under the data extra, as if the picker had returned.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", "/storage/Movies/"));
        view.findViewById(R.id.download_dlg_download_textview).performClick();
        idle();
        assertEquals("/storage/Movies/", StateSaveActivity.readDownloadParams(activity).get(0).getDirPath());
    }

    @Test
    public void cancelStoresNothing() {
        Model.getInstance().currentID = 4;
        Model.getInstance().currentDownloadParams.setFileType("video");
        // Shown directly rather than through a select row; the test then expects this dialog to
        // have put itself into Model.downloadDialog.
        new DownloadTwitterDialog().show(activity.getSupportFragmentManager(), "");
        idle();
        View view = Model.getInstance().downloadDialog.getView();
        assertEquals(View.GONE, view.findViewById(R.id.download_dlg_spinner_btn).getVisibility());
        view.findViewById(R.id.download_dlg_cancel_textivew).performClick();
        idle();
        assertTrue(StateSaveActivity.readDownloadParams(activity).isEmpty());
        // No DownloadDialog or subclass of it may remain after cancel; an empty fragment list also
        // passes.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof DownloadDialog);
        }
    }
}
