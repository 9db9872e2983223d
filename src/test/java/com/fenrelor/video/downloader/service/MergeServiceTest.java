/*
 * Runs stored download entries through HomeActivity and MergeService and checks the files that end
 * up in the app's Download/Facebook folder. Each test has HomeActivity load its entries into the
 * download list. It then runs by hand the MergeService intent the activity started. Media comes
 * from a fresh TestServer per test, and a finished entry is detected by the MERGE_NOTIFICATION
 * broadcasts.
 */
package com.fenrelor.video.downloader.service;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.fenrelor.video.downloader.Adapter.DownloadAdapter;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.TestServer;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;
import com.tonyodev.fetch2.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergeServiceTest {
    private TestServer server;
    private HomeActivity activity;
    private File folder;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        folder = new File(activity.getFilesDir(), "Download/Facebook");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = MergeServiceTest.class.getResourceAsStream("/media/" + name)) {
            // Resources must fit in the 64 KiB buffer: the loop stops when read returns 0 on a
            // full buffer, so a longer file would be cut at 65536 bytes.
            byte[] buffer = new byte[64 * 1024];
            int length = 0;
            for (int read; (read = in.read(buffer, length, buffer.length - length)) > 0; ) length += read;
            return Arrays.copyOf(buffer, length);
        }
    }

    private DownloadParams entry(long id, String videoURL, String audioURL) {
        DownloadParams entry = new DownloadParams();
        entry.setId(id);
        // The first save time reuses the id, a distinct nonzero value for each of the ids used
        // here.
        entry.setFirstSaveTime(entry.getId());
        entry.setTitle("A video");
        entry.setFileType("video");
        entry.setFileExtension("MP4");
        entry.setVideoURL(videoURL);
        entry.setHasAudio(audioURL != null);
        if (audioURL != null) entry.setAudioFileURL(audioURL);
        // The trailing slash matters because the output path is the folder and the file name
        // joined by plain concatenation, as the scrolling test does.
        entry.setDirPath(folder.getPath() + "/");
        entry.setFilePath("Facebook " + id + ".mp4");
        // -1 for both ids is what DownloadDialogTest expects the dialog to store for a new entry.
        entry.setDownloadID(-1);
        entry.setAudioDownloadID(-1);
        return entry;
    }

    /** Stores the entries as DownloadDialog does and has HomeActivity show them. */
    private void show(DownloadParams... entries) {
        StateSaveActivity.writeDownloadParams(activity, new ArrayList<>(Arrays.asList(entries)));
        activity.onDownloadProgress();
        // idleFor also moves the looper clock ahead 100 ms, so tasks that onDownloadProgress posts
        // with a delay within that time run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the MergeService that HomeActivity starts. */
    private void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MergeService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from the captured
        // intent and onHandleIntent is called on the test thread; the test sits in the service
        // package, which makes this protected method reachable.
        Robolectric.buildIntentService(MergeService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Shows one entry, runs the service and returns the entry as the download list holds it. */
    private DownloadParams download(String videoURL, String audioURL) {
        show(entry(1, videoURL, audioURL));
        runService();
        // The adapter's item is returned rather than the entry passed in, so tests watch the
        // object the list holds.
        return Model.getInstance().downloadAdapter.getItem(0);
    }

    private int merges() {
        int merges = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts every such broadcast sent during this test, one per merged entry as the
            // scrolling test expects.
            if (intent.getAction().equals("MERGE_NOTIFICATION")) merges++;
        }
        return merges;
    }

    private boolean merged() {
        return merges() > 0;
    }

    private DownloadAdapter.ViewHolder row() {
        // Child 0 is the first visible row, which is the only entry when one entry is shown.
        return (DownloadAdapter.ViewHolder) Model.getInstance().downloadListView.getChildAt(0).getTag();
    }

    @Test
    public void videoOnlyEntryEndsAsItsFileWithTheServedBytes() throws Exception {
        byte[] video = resource("video.mp4");
        download(server.serve("/video.mp4", video), null);
        DownloadAdapter.ViewHolder row = row();
        // The row is read before the wait, so the 100 checked afterwards is on the holder that was
        // on screen during the download.
        TestServer.waitFor(this::merged);

        assertArrayEquals(video, Files.readAllBytes(new File(folder, "Facebook 1.mp4").toPath()));
        assertEquals(100, row.progressBar.getProgress());
    }

    @Test
    public void entryWithSeparateAudioIsMergedIntoOneMp4() throws Exception {
        DownloadParams shown = download(server.serve("/video.mp4", resource("video.mp4")), server.serve("/audio.m4a", resource("audio.m4a")));
        TestServer.waitFor(this::merged);

        ArrayList<String> tracks = new ArrayList<>();
        try (IsoFile merged = new IsoFile(new File(folder, "Facebook 1.mp4").getPath())) {
            for (TrackBox track : merged.getMovieBox().getBoxes(TrackBox.class)) {
                tracks.add(track.getMediaBox().getHandlerBox().getHandlerType());
            }
        }
        // Handler types in track order: the video track first, then the sound track.
        assertEquals(Arrays.asList("vide", "soun"), tracks);
        assertTrue(shown.getAudioMergeFilePath().endsWith(".m4a"));
        // The separate audio file is expected to be deleted after the merge.
        assertFalse(new File(shown.getAudioMergeFilePath()).exists());
    }

    @Test
    public void playButtonPausesAndResumesARunningDownload() throws Exception {
        byte[] video = new byte[200 * 1024];
        // Seed 1 makes the bytes repeatable, and random data makes any misplaced bytes after the
        // resume show up in the final comparison.
        new Random(1).nextBytes(video);
        server.pauseMillisPerKiB = 10;
        DownloadParams shown = download(server.serve("/video.mp4", video), null);
        TestServer.waitFor(() -> shown.getDownload().getStatus() == Status.DOWNLOADING);

        View play = row().playImageView;
        play.performClick();
        TestServer.waitFor(() -> shown.getDownload().getStatus() == Status.PAUSED);
        File file = new File(folder, "Facebook 1.mp4");
        // Only part of the file is on disk at the pause, which shows that the pause came
        // mid-download.
        assertTrue(file.length() < video.length);
        play.performClick();
        TestServer.waitFor(this::merged);

        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rowsOutOfSightAreDownloadedAndMergedWhileTheListIsScrolled() throws Exception {
        String video = server.serve("/video.mp4", resource("video.mp4"));
        DownloadParams[] entries = new DownloadParams[12];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = entry(i + 1, video, server.serve("/audio" + i + ".m4a", resource("audio.m4a")));
        }
        show(entries);
        ListView list = Model.getInstance().downloadListView;
        // Scrolling to the last of 12 rows moves the first rows out of sight, so their views are
        // gone or reused while the service works.
        list.setSelection(entries.length - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.getFirstVisiblePosition() > 0);
        runService();
        TestServer.waitFor(() -> merges() == entries.length);

        for (DownloadParams entry : entries) {
            try (IsoFile merged = new IsoFile(entry.getDirPath() + entry.getFilePath())) {
                assertEquals(2, merged.getMovieBox().getBoxes(TrackBox.class).size());
            }
        }
    }

    @Test
    public void aFileTheServerDoesNotHaveIsAskedForOnce() throws Exception {
        DownloadParams shown = download(server.url("/missing.mp4"), null);
        TestServer.waitFor(() -> shown.getDownload().getStatus() == Status.FAILED);
        // Gives any retry time to reach the server before the request count is checked; the
        // counter covers only this test's server.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.requests.get());
    }
}
