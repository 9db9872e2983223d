/*
 * Drives HomeActivity under Robolectric to check how finished files move between lists and what a
 * finished row's menu does. Each test writes its entries to storage before starting the activity,
 * since HomeActivity reads its lists in onCreate. It then clicks a pane button, opens a row's
 * more-menu and confirms the dialog it raises. Finally it checks the stored lists, the rows shown
 * and the files on disk.
 */
package com.fenrelor.video.downloader.Adapter;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FinishedFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity activity;

    /**
     * Each entry gets a real empty file under the app's files directory, named as the site flows
     * name theirs ("Vimeo 3.mp4" for id 3), so delete and location act on an existing file; the
     * assertion fails if that file already exists.
     */
    private DownloadParams entry(long id, String fileType, String fileExtension) throws Exception {
        DownloadParams entry = new DownloadParams();
        entry.setId(id);
        entry.setTitle("Entry " + id);
        entry.setFileType(fileType);
        entry.setFileExtension(fileExtension);
        entry.setFileSize("1.0 kB");
        entry.setSiteURL("https://vimeo.com/" + id);
        entry.setDirPath(context.getFilesDir().getPath() + "/");
        entry.setFilePath("Vimeo " + id + "." + fileExtension.toLowerCase());
        entry.setCompleted(true);
        assertTrue(new File(entry.getDirPath() + entry.getFilePath()).createNewFile());
        return entry;
    }

    private void start() {
        // setup runs create, start and resume, so the stored lists are loaded and the merge
        // receiver is registered.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private ListView show(int buttonId, int listId) {
        activity.findViewById(buttonId).performClick();
        // Idling the main looper lets posted work, such as a pending broadcast delivery and the
        // list's layout, run before any rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.findViewById(listId);
    }

    /** Chooses a menu item of the row's more-menu. */
    private void choose(ListView list, int row, int itemId) {
        list.getChildAt(row).findViewById(R.id.download_list_item_more_imageview).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the chosen item rather than by clicking
        // through the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void mergeBroadcastMovesAFinishedAudioEntryToTheAudioList() throws Exception {
        DownloadParams audio = entry(1, "audio", "M4A");
        // Stored as unfinished so it starts in the download list; the merge handler must set
        // completed itself.
        audio.setCompleted(false);
        StateSaveActivity.writeDownloadParams(context, new ArrayList<>(Arrays.asList(audio)));
        start();
        String item = StateSaveActivity.getGson().toJson(audio);
        // The broadcast carries the JSON as MergeService's does; it is delivered when show idles
        // the looper.
        activity.sendBroadcast(new Intent("MERGE_NOTIFICATION").putExtra("DOWNLOADITEM", item));
        ListView audioList = show(R.id.home_audio_button, R.id.home_audio_listview);

        assertTrue(StateSaveActivity.readDownloadParams(context).isEmpty());
        assertEquals(0, Model.getInstance().downloadAdapter.getCount());
        DownloadParams stored = StateSaveActivity.readAudioDownloadParams(context).get(0);
        assertEquals(1, stored.getId());
        assertTrue(stored.isCompleted());
        assertTrue(StateSaveActivity.readVideoDownloadParams(context).isEmpty());
        TextView type = audioList.getChildAt(0).findViewById(R.id.download_list_item_type);
        assertEquals("Audio : M4A", type.getText().toString());
    }

    @Test
    public void deleteFileRemovesTheFileAndDeleteHistoryKeepsIt() throws Exception {
        DownloadParams first = entry(1, "video", "MP4");
        DownloadParams second = entry(2, "video", "MP4");
        StateSaveActivity.writeVideoDownloadParams(context, new ArrayList<>(Arrays.asList(first, second)));
        start();
        ListView videoList = show(R.id.home_videos_button, R.id.home_video_listview);
        TextView type = videoList.getChildAt(0).findViewById(R.id.download_list_item_type);
        assertEquals("Video : MP4", type.getText().toString());

        // After the file is deleted its row goes and storage starts with id 2, so the next action
        // on row 0 reaches the second entry.
        choose(videoList, 0, R.id.download_complete_delete_file);
        confirm();
        assertFalse(new File(first.getDirPath() + first.getFilePath()).exists());
        assertEquals(2, StateSaveActivity.readVideoDownloadParams(context).get(0).getId());

        // Deleting history drops the entry from storage but leaves its file on disk.
        choose(videoList, 0, R.id.download_complete_delete_history);
        confirm();
        assertTrue(new File(second.getDirPath() + second.getFilePath()).exists());
        assertTrue(StateSaveActivity.readVideoDownloadParams(context).isEmpty());
    }

    @Test
    public void locationIsCopiedAndShareSendsTheSiteUrl() throws Exception {
        DownloadParams video = entry(3, "video", "MP4");
        StateSaveActivity.writeVideoDownloadParams(context, new ArrayList<>(Arrays.asList(video)));
        start();
        ListView videoList = show(R.id.home_videos_button, R.id.home_video_listview);

        choose(videoList, 0, R.id.download_complete_more_location);
        // The location item raises a dialog whose positive button copies the path to the
        // clipboard.
        confirm();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(video.getDirPath() + "/" + video.getFilePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(videoList, 0, R.id.download_complete_more_share);
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT; that intent's
        // text ends with the entry's site URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://vimeo.com/3"));
    }
}
