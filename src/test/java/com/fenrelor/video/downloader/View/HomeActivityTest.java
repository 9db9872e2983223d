/*
 * Feeds media found in pages into HomeActivity through the object registered on its WebView as the
 * FBDownloader JavaScript interface. It checks the dialog that follows and the parameters that
 * dialog leaves in Model. Each test serves the media from its own TestServer, so sizes come from
 * real HTTP responses. It waits with TestServer.waitFor until the expected dialog fragment is
 * attached. Twitter and Instagram media go through the download button to DownloadTwitterDialog;
 * Facebook manifests and Vimeo configs open DownloadSelectDialog.
 */
package com.fenrelor.video.downloader.View;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenrelor.video.downloader.AsyncTask.AsyncVimeoFullURL;
import com.fenrelor.video.downloader.Dialog.DownloadSelectDialog;
import com.fenrelor.video.downloader.Dialog.DownloadTwitterDialog;
import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.TestServer;
import com.fenrelor.video.downloader.Util.DownloadDlgParams;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private TestServer server;
    private HomeActivity activity;
    private HomeActivity.FBDownloader fbDownloader;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.home_webview);
        // This is the object page scripts call under the name FBDownloader, so the tests call its
        // methods as a page would.
        fbDownloader = (HomeActivity.FBDownloader) shadowOf(webView).getJavascriptInterface("FBDownloader");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matches the exact class, so a subclass of the wanted dialog is not returned; null
            // means none is attached.
            if (fragment.getClass() == type) return type.cast(fragment);
        }
        return null;
    }

    private void pressDownloadButton() {
        View button = activity.findViewById(R.id.home_download_button);
        // performClick fires even on a hidden view, so visibility is asserted first to check that
        // the button is really offered.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    @Test
    public void instagramVideoOpensTheConfirmSheetWithItsDurationAndSize() throws Exception {
        Model.getInstance().currentID = 4;
        String url = server.serve("/instagram.mp4", new byte[2500]);
        // Registers a 95400 ms duration with no preparation delay for this URL, so Robolectric's
        // media player reports it; the expected 01:35 is the 95 whole seconds shown as minutes and
        // seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(95400, 0));
        fbDownloader.processInstagramVideo(url, "https://example.com/thumb.jpg", "A reel", "https://www.instagram.com/p/abc/", "0");
        pressDownloadButton();
        TestServer.waitFor(() -> dialog(DownloadTwitterDialog.class) != null);

        DownloadParams params = Model.getInstance().currentDownloadParams;
        assertEquals("01:35", params.getDuration());
        // 2500 served bytes are expected as 2.5 kB, and below 3000 and 1500 bytes as 3.0 kB and
        // 1.5 kB, so the expected sizes count 1000 bytes to a kB.
        assertEquals("2.5 kB", params.getFileSize());
        assertTrue(params.getFilePath().startsWith("Instagram "));
        assertTrue(params.getDirPath().endsWith("/Download/Instagram/"));
    }

    @Test
    public void instagramVideoThePlayerCannotOpenStillOpensTheConfirmSheet() throws Exception {
        Model.getInstance().currentID = 4;
        String url = server.serve("/instagram.mp4", new byte[2500]);
        // No media info is registered for this URL, so the player cannot give a duration; the
        // sheet is still expected, with an empty duration and the size filled in.
        fbDownloader.processInstagramVideo(url, "https://example.com/thumb.jpg", "A reel", "https://www.instagram.com/p/abc/", "0");
        pressDownloadButton();
        TestServer.waitFor(() -> dialog(DownloadTwitterDialog.class) != null);

        assertEquals("", Model.getInstance().currentDownloadParams.getDuration());
        assertEquals("2.5 kB", Model.getInstance().currentDownloadParams.getFileSize());
    }

    @Test
    public void twitterVideoIsNamedAfterItsStatusIdAndItsButtonComesBackWithTheBrowser() throws Exception {
        Model.getInstance().currentID = 5;
        String url = server.serve("/twitter.mp4", new byte[1000]);
        // The status id 98765 from the page URL is expected to start the file name, and the
        // duration 1:5 to come out zero-padded as 01:05.
        fbDownloader.processTwitterVideo(url, "https://example.com/thumb.jpg", "A tweet", "https://mobile.twitter.com/someone/status/98765", "1:5", "0");
        // Switching to the downloads view hides the download button, and going back to the browser
        // must show it again, which pressDownloadButton asserts.
        activity.findViewById(R.id.home_downloads_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.home_download_button).getVisibility());
        activity.findViewById(R.id.home_browser_button).performClick();
        pressDownloadButton();
        TestServer.waitFor(() -> dialog(DownloadTwitterDialog.class) != null);

        DownloadParams params = Model.getInstance().currentDownloadParams;
        assertTrue(params.getFilePath().startsWith("Twitter 98765_"));
        assertEquals("01:05", params.getDuration());
    }

    @Test
    public void facebookManifestOpensTheSelectDialogWithQualitiesSizesAndAudio() throws Exception {
        Model.getInstance().currentID = 2;
        String hd = server.serve("/hd.mp4", new byte[3000]);
        String sd = server.serve("/sd.mp4", new byte[1500]);
        String audio = server.serve("/audio.m4a", new byte[1000]);
        // One video set holds a stream labelled 720p and a stream with only height 360; a second
        // set holds the audio. The expected quality 360p for the unlabelled stream comes from its
        // height, and the audio is expected apart from the video lists.
        String manifest = "<MPD><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\">"
                + "<Representation FBQualityLabel=\"720p\" height=\"720\"><BaseURL>" + hd + "</BaseURL></Representation>"
                + "<Representation height=\"360\"><BaseURL>" + sd + "</BaseURL></Representation>"
                + "</AdaptationSet><AdaptationSet>"
                + "<Representation mimeType=\"audio/mp4\"><BaseURL>" + audio + "</BaseURL></Representation>"
                + "</AdaptationSet></Period></MPD>";
        // This call opens the select dialog by itself, with no button press; the url('...') value
        // in the last argument is expected as the thumbnail.
        fbDownloader.processFeedVideo("1", manifest, "background-image: url('https://example.com/thumb.jpg');");
        TestServer.waitFor(() -> dialog(DownloadSelectDialog.class) != null);

        DownloadDlgParams dlgParams = Model.getInstance().currentDownloadDlgParams;
        assertEquals(Arrays.asList(hd, sd), dlgParams.getVideoStringArrayList());
        assertEquals(Arrays.asList("720p", "360p"), dlgParams.getVideoQualityStringArrayList());
        assertEquals(Arrays.asList("3.0 kB", "1.5 kB"), dlgParams.getVideoSizeStringArrayList());
        assertTrue(dlgParams.isHasAudio());
        assertEquals(audio, dlgParams.getAudioURL());
        assertEquals("1.0 kB", dlgParams.getAudioSize());
        assertEquals("https://example.com/thumb.jpg", Model.getInstance().currentDownloadParams.getThumbnail());
        // Two video rows plus one row for the audio.
        assertEquals(3, ((ListView) dialog(DownloadSelectDialog.class).getView()).getCount());
    }

    @Test
    public void vimeoConfigOpensTheSelectDialogWithEachQualitysSize() throws Exception {
        Model.getInstance().currentID = 3;
        String hd = server.serve("/hd.mp4", new byte[2000]);
        String sd = server.serve("/sd.mp4", new byte[1000]);
        // Three progressive entries, where the third repeats quality 720p with the SD URL. The
        // expected lists hold only the first two, so a repeated quality is expected to be dropped.
        // The 65-second duration is expected to show as 01:05.
        String config = server.serve("/config", ("{\"request\":{\"files\":{\"progressive\":["
                + "{\"quality\":\"720p\",\"url\":\"" + hd + "\"},{\"quality\":\"360p\",\"url\":\"" + sd + "\"},"
                + "{\"quality\":\"720p\",\"url\":\"" + sd + "\"}]}},"
                + "\"embed\":{\"settings\":{\"badge\":{\"link\":\"https://vimeo.com/1\"}}},"
                + "\"video\":{\"title\":\"A film\",\"duration\":65}}").getBytes("UTF-8"));
        new AsyncVimeoFullURL(activity).execute(config);
        TestServer.waitFor(() -> dialog(DownloadSelectDialog.class) != null);

        DownloadDlgParams dlgParams = Model.getInstance().currentDownloadDlgParams;
        assertEquals(Arrays.asList("720p", "360p"), dlgParams.getVideoQualityStringArrayList());
        assertEquals(Arrays.asList("2.0 kB", "1.0 kB"), dlgParams.getVideoSizeStringArrayList());
        assertEquals("01:05", dlgParams.getDuration());
    }

    @Test
    public void vimeoConfigWithOneStreamWhoseSizeCannotBeReadOpensTheSelectDialog() throws Exception {
        Model.getInstance().currentID = 3;
        // A server is started and closed only to get a URL that nothing answers any more, so
        // reading the stream's size fails.
        TestServer gone = new TestServer();
        String sd = gone.url("/sd.mp4");
        gone.close();
        String config = server.serve("/config", ("{\"request\":{\"files\":{\"progressive\":["
                + "{\"quality\":\"360p\",\"url\":\"" + sd + "\"}]}},"
                + "\"embed\":{\"settings\":{\"badge\":{\"link\":\"https://vimeo.com/1\"}}},\"video\":{}}").getBytes("UTF-8"));
        new AsyncVimeoFullURL(activity).execute(config);
        TestServer.waitFor(() -> dialog(DownloadSelectDialog.class) != null);

        // The unreadable size is expected as an empty string in its place, while the dialog still
        // opens.
        assertEquals(Arrays.asList(""), Model.getInstance().currentDownloadDlgParams.getVideoSizeStringArrayList());
    }

    @Test
    public void emptyInstagramFieldShowsTheErrorToastAndNoDialog() throws Exception {
        Model.getInstance().currentID = 4;
        fbDownloader.processInstagramVideo("", "https://example.com/thumb.jpg", "A reel", "https://www.instagram.com/p/abc/", "0");
        pressDownloadButton();
        // Waits for any toast, then checks its text and that no confirm sheet opened.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The Video ID is not existed!", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(DownloadTwitterDialog.class));
    }
}
