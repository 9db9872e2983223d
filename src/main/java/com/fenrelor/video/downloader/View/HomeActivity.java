/*
 * Runs a WebView over the chosen site, offers a download for the video its page shows, and keeps
 * the download, video and audio lists in step with storage. After each page loads, onPageLoaded
 * either injects the site's script, whose FBDownloader callbacks set the offer, or builds the
 * offer itself. offerDownload holds the offer in pageDownload and shows the button only while the
 * browser is in view. A Facebook offer parses the manifest and opens DownloadSelectDialog; the
 * other flows run their tasks. onDownloadProgress adds stored entries to the list and starts
 * MergeService, whose MERGE_NOTIFICATION broadcast moves each finished entry to the video or audio
 * list.
 */
package com.fenrelor.video.downloader.View;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.fenrelor.video.downloader.Adapter.DownloadAdapter;
import com.fenrelor.video.downloader.Adapter.DownloadAudioAdapter;
import com.fenrelor.video.downloader.AsyncTask.AsyncInstagramFull;
import com.fenrelor.video.downloader.AsyncTask.AsyncTwitterFull;
import com.fenrelor.video.downloader.AsyncTask.AsyncVimeoFullURL;
import com.fenrelor.video.downloader.Dialog.DownloadSelectDialog;
import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadDlgParams;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.Util.Script;
import com.fenrelor.video.downloader.service.MergeService;
import com.tonyodev.fetch2.Fetch;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start: a browser over the sites of Model.urlList, whose pages' scripts call back through
 * FBDownloader, the download list that MergeService drives, and the lists of finished files.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Captures the numeric id right after the host; a path of /123456 gives 123456, and a path
     * that does not start with digits gives no match.
     */
    private static final Pattern VIMEO_VIDEO = Pattern.compile("^https?://(?:www\\.)?vimeo\\.com/(\\d+)");
    /**
     * Takes the digits after /status/ anywhere in the URL; a URL ending in /status/987/video/1
     * gives 987.
     */
    private static final Pattern TWITTER_STATUS = Pattern.compile("/status/(\\d+)");
    /**
     * Takes what url(...) wraps in a CSS value, with or without quotes; url("a.jpg") gives a.jpg.
     * The lazy group stops at the first closing parenthesis.
     */
    private static final Pattern STYLE_URL = Pattern.compile("url\\(['\"]?(.*?)['\"]?\\)");

    /**
     * Set in onCreate, so getInstance returns null before the first activity is created and the
     * latest activity after a recreation.
     */
    private static HomeActivity instance;

    private WebView webView;
    private Button downloadButton;
    private ListView videoListView;
    private ListView audioListView;
    private DownloadAdapter videoAdapter;
    private DownloadAudioAdapter audioAdapter;
    /** The download flow of the video on the current page, run by the download button. */
    private Runnable pageDownload;

    /**
     * The extra holds one DownloadParams as JSON, which onMergeFinished reads back with
     * StateSaveActivity's Gson.
     */
    private final BroadcastReceiver mergeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMergeFinished(intent.getStringExtra("DOWNLOADITEM"));
        }
    };

    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_home);
        Model model = Model.getInstance();
        // Model outlives the activity, and so do the downloads that its Fetch runs.
        if (model.fetch == null) {
            model.fetch = new Fetch();
            // The Fetch and its listener are kept on Model, so a later activity reuses them
            // instead of adding a second listener.
            model.fetchListener = MergeService.fetchListener;
            model.fetch.addListener(model.fetchListener);
        }

        webView = findViewById(R.id.home_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts reach this object under the name FBDownloader; it is added before the first
        // loadUrl so that the first page already sees it.
        webView.addJavascriptInterface(new FBDownloader(), "FBDownloader");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onPageLoaded(url);
            }
        });
        downloadButton = findViewById(R.id.home_download_button);
        // pageDownload is non-null whenever the button shows, since offerDownload is the only
        // place in this class that makes the button visible.
        downloadButton.setOnClickListener(view -> pageDownload.run());

        model.downloadListView = findViewById(R.id.home_download_listview);
        // The download list's view and adapter live on Model, where DownloadAdapter.saveData
        // compares against them to tell the download list from the finished videos.
        model.downloadAdapter = new DownloadAdapter(this, StateSaveActivity.readDownloadParams(this));
        model.downloadListView.setAdapter(model.downloadAdapter);
        videoListView = findViewById(R.id.home_video_listview);
        videoAdapter = new DownloadAdapter(this, StateSaveActivity.readVideoDownloadParams(this));
        videoListView.setAdapter(videoAdapter);
        audioListView = findViewById(R.id.home_audio_listview);
        audioAdapter = new DownloadAudioAdapter(this, StateSaveActivity.readAudioDownloadParams(this));
        audioListView.setAdapter(audioAdapter);

        findViewById(R.id.home_browser_button).setOnClickListener(view -> show(webView));
        findViewById(R.id.home_downloads_button).setOnClickListener(view -> show(model.downloadListView));
        findViewById(R.id.home_videos_button).setOnClickListener(view -> show(videoListView));
        findViewById(R.id.home_audio_button).setOnClickListener(view -> show(audioListView));

        IntentFilter filter = new IntentFilter("MERGE_NOTIFICATION");
        // From API 33 the receiver is registered as not exported, so it takes only broadcasts sent
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mergeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mergeReceiver, filter);
        }
        // Permission is requested on each create while writing is not granted; the result is not
        // awaited, so the site still loads.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        // currentID lives on Model, so a recreated activity reopens the last chosen site.
        loadSite(model.currentID);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the download list is written here; the finished lists are written as they change,
        // in onMergeFinished and the adapters.
        StateSaveActivity.writeDownloadParams(this, Model.getInstance().downloadAdapter.getData());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mergeReceiver);
        super.onDestroy();
    }

    /** The sites of Model.urlList, by their folder names. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id is its index, which onOptionsItemSelected hands straight to loadSite;
        // directoryPath and urlList must therefore be indexed alike.
        for (int i = 0; i < Model.getInstance().directoryPath.length; i++) {
            menu.add(Menu.NONE, i, i, Model.getInstance().directoryPath[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        loadSite(item.getItemId());
        return true;
    }

    private void loadSite(int id) {
        Model.getInstance().currentID = id;
        loadPage(Model.getInstance().urlList[id]);
    }

    /** Shows the browser on a new page, which offers no download until its own flow does. */
    private void loadPage(String url) {
        pageDownload = null;
        show(webView);
        webView.loadUrl(url);
    }

    private void show(View view) {
        // Exactly one of the four panes is made visible; a view not among them would hide all
        // four.
        for (View each : new View[]{webView, Model.getInstance().downloadListView, videoListView, audioListView}) {
            each.setVisibility(each == view ? View.VISIBLE : View.GONE);
        }
        // Re-applying the offer shows the button again when returning to the browser and hides it
        // on any list.
        offerDownload(pageDownload);
    }

    private void onPageLoaded(String url) {
        // The previous page's offer is withdrawn first, so a site without a case here, or a Vimeo
        // page without an id, shows no button.
        offerDownload(null);
        switch (Model.getInstance().currentID) {
            // The cases are site indexes into Model.urlList; sites 2, 4 and 5 inject a script
            // whose FBDownloader calls set the offer later, while site 3 offers at once from the
            // URL.
            case 2:
                webView.evaluateJavascript(Script.FACEBOOD_DOWNLOAD_SCRIPT, null);
                break;
            case 3:
                Matcher vimeo = VIMEO_VIDEO.matcher(url);
                if (vimeo.find()) {
                    String configURL = "https://player.vimeo.com/video/" + vimeo.group(1) + "/config";
                    // The task is created inside the offer, at each press, because an AsyncTask
                    // can be executed only once.
                    offerDownload(() -> new AsyncVimeoFullURL(this).execute(configURL));
                }
                break;
            case 4:
                webView.evaluateJavascript(Script.INSTAGRAM_SCRIPT, null);
                break;
            case 5:
                webView.evaluateJavascript(Script.TWITTER_SCRIPT, null);
                break;
        }
    }

    /** The button shows while the browser does and its page offers a download; null withdraws the offer. */
    private void offerDownload(Runnable download) {
        pageDownload = download;
        downloadButton.setVisibility(download != null && webView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /** The object that the sites' scripts call; its calls come on the browser's thread. */
    public class FBDownloader {
        @JavascriptInterface
        public void processVideo(String videoID, String dashManifest, String thumb) {
            // A page video is offered through the button, while processFeedVideo opens the
            // selector at once; both move to the UI thread because they touch views and the
            // WebView.
            runOnUiThread(() -> offerDownload(() -> processFacebookVideo(dashManifest, thumb)));
        }

        @JavascriptInterface
        public void processFeedVideo(String videoID, String dashManifest, String thumb) {
            runOnUiThread(() -> processFacebookVideo(dashManifest, thumb));
        }

        @JavascriptInterface
        public void processInstagramVideo(String videoLink, String thumbLink, String title, String siteurl, String status) {
            runOnUiThread(() -> offerDownload(() ->
                    new AsyncInstagramFull(HomeActivity.this).execute(videoLink, thumbLink, title, siteurl, status)));
        }

        @JavascriptInterface
        public void processTwitterVideo(String videoLink, String thumbLink, String title, String siteurl, String duration, String status) {
            // The status id is parsed on the calling thread; a URL without /status/ passes an
            // empty id to AsyncTwitterFull.
            Matcher statusID = TWITTER_STATUS.matcher(siteurl);
            String videoID = statusID.find() ? statusID.group(1) : "";
            runOnUiThread(() -> offerDownload(() ->
                    new AsyncTwitterFull(HomeActivity.this).execute(videoLink, thumbLink, title, siteurl, duration, videoID, status)));
        }

        @JavascriptInterface
        public void hideDownloadBtn() {
            // Both hide methods withdraw the offer the same way; they differ only in the name the
            // scripts call.
            runOnUiThread(() -> offerDownload(null));
        }

        @JavascriptInterface
        public void hideTwitterVideo() {
            runOnUiThread(() -> offerDownload(null));
        }
    }

    /**
     * The manifest's video representations become the qualities, the audio representation the
     * audio; the sizes are read off the main thread before the select dialog opens.
     */
    private void processFacebookVideo(String dashManifest, String thumb) {
        // A fresh pair is built per call and reaches Model only once every size is read, so the
        // selector never sees half-filled lists.
        DownloadDlgParams dlgParams = new DownloadDlgParams();
        DownloadParams downloadParams = new DownloadParams();
        try {
            NodeList representations = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(dashManifest)))
                    .getElementsByTagName("Representation");
            for (int i = 0; i < representations.getLength(); i++) {
                Element representation = (Element) representations.item(i);
                // mimeType may sit on the representation or on its parent AdaptationSet;
                // getAttribute gives an empty string when neither has it, and that case counts as
                // video.
                String mimeType = representation.hasAttribute("mimeType") ? representation.getAttribute("mimeType")
                        : ((Element) representation.getParentNode()).getAttribute("mimeType");
                // Only the first BaseURL is used; a representation without one throws, which ends
                // in the Parsing Error snackbar.
                String url = representation.getElementsByTagName("BaseURL").item(0).getTextContent().trim();
                // With several audio representations, the last one wins.
                if (mimeType.startsWith("audio")) {
                    dlgParams.setAudioURL(url);
                    dlgParams.setHasAudio(true);
                } else {
                    String quality = representation.getAttribute("FBQualityLabel");
                    dlgParams.getVideoStringArrayList().add(url);
                    // A missing FBQualityLabel falls back to the height, so height 720 gives
                    // "720p".
                    dlgParams.getVideoQualityStringArrayList().add(quality.isEmpty() ? representation.getAttribute("height") + "p" : quality);
                }
            }
        } catch (Exception e) {
            // Any failure, from malformed XML to a missing element, shows the snackbar and returns
            // before anything reaches Model or a dialog opens.
            showSnackBar("Parsing Error!");
            return;
        }
        // Title and URL are read here because WebView methods must be called on the UI thread.
        dlgParams.setTitle(webView.getTitle());
        dlgParams.setSiteURL(webView.getUrl());
        downloadParams.setTitle(dlgParams.getTitle());
        downloadParams.setSiteURL(dlgParams.getSiteURL());
        // thumb is a CSS style string; without a url(...) in it the thumbnail stays unset.
        Matcher thumbURL = STYLE_URL.matcher(thumb == null ? "" : thumb);
        if (thumbURL.find()) downloadParams.setThumbnail(thumbURL.group(1));
        // Sizes are fetched one by one on a new thread, since network calls are not allowed on the
        // main thread, and appended in URL order so each size sits at its quality's index.
        new Thread(() -> {
            for (String url : dlgParams.getVideoStringArrayList()) {
                dlgParams.getVideoSizeStringArrayList().add(fileSize(url));
            }
            if (dlgParams.isHasAudio()) dlgParams.setAudioSize(fileSize(dlgParams.getAudioURL()));
            // Model is updated and the dialog shown back on the UI thread, where fragment
            // transactions must run.
            runOnUiThread(() -> {
                Model.getInstance().currentDownloadDlgParams = dlgParams;
                Model.getInstance().currentDownloadParams = downloadParams;
                showSelectDialog();
            });
        }).start();
    }

    /** The stream's Content-Length, as the site tasks show it. */
    private static String fileSize(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // getContentLength gives -1 when the server sends no length or the length exceeds
            // Integer.MAX_VALUE; that value is passed on to humanReadableByteCount as it is.
            long length = connection.getContentLength();
            connection.disconnect();
            return Model.getInstance().humanReadableByteCount(length, true);
        } catch (IOException e) {
            // A failed request gives an empty size rather than stopping the remaining lookups.
            return "";
        }
    }

    public void showSnackBar(String message) {
        Snackbar.make(findViewById(R.id.home_content_layout), message, Snackbar.LENGTH_LONG).show();
    }

    public void showSelectDialog() {
        Model.getInstance().downloadSelectDialog = new DownloadSelectDialog();
        Model.getInstance().downloadSelectDialog.show(getSupportFragmentManager(), "");
    }

    public void gotoWebsite(DownloadParams item) {
        // currentID is left as it is, so the page opens under whichever site is current.
        loadPage(item.getSiteURL());
    }

    /** Opens the item's page under its site, whose download flow then offers its formats again. */
    public void downloadOtherSolution(DownloadParams item) {
        String[] sites = Model.getInstance().directoryPath;
        // The loop does not stop at the first match, so if one site name is a prefix of another,
        // the later index wins; with no match currentID stays unchanged.
        for (int i = 0; i < sites.length; i++) {
            // Every flow names its files after the site.
            if (item.getFilePath().startsWith(sites[i])) Model.getInstance().currentID = i;
        }
        gotoWebsite(item);
    }

    /**
     * Shows the entries that DownloadDialog has stored and the list does not yet hold, beside the
     * running ones, and has MergeService start them once the list has laid out their rows.
     */
    public void onDownloadProgress() {
        // shown is the adapter's own list, so additions appear after notifyDataSetChanged. Each
        // stored entry that MergeService.getPosition does not find goes in at its stored index,
        // capped at the end: with shown [A] and stored [N, A], N goes in at 0 and A is skipped,
        // giving [N, A].
        ArrayList<DownloadParams> shown = Model.getInstance().downloadAdapter.getData();
        ArrayList<DownloadParams> stored = StateSaveActivity.readDownloadParams(this);
        for (int i = 0; i < stored.size(); i++) {
            if (MergeService.getPosition(stored.get(i)) == -1) shown.add(Math.min(i, shown.size()), stored.get(i));
        }
        // Writing the merged list back leaves storage with the same entries, in the same order, as
        // the view.
        StateSaveActivity.writeDownloadParams(this, shown);
        show(Model.getInstance().downloadListView);
        Model.getInstance().downloadAdapter.notifyDataSetChanged();
        Model.getInstance().downloadListView.post(() -> startService(new Intent(this, MergeService.class)));
    }

    /** MergeService's entry is done: it moves from the download list to the finished videos or audio. */
    private void onMergeFinished(String downloadItem) {
        // completed is set here, so an entry moved by this method is marked finished whatever the
        // sender wrote.
        DownloadParams finished = StateSaveActivity.getGson().fromJson(downloadItem, DownloadParams.class);
        finished.setCompleted(true);
        ArrayList<DownloadParams> downloads = Model.getInstance().downloadAdapter.getData();
        int index = MergeService.getPosition(finished);
        // When getPosition returns -1 nothing is removed, yet the entry still joins a finished
        // list.
        if (index != -1) downloads.remove(index);
        StateSaveActivity.writeDownloadParams(this, downloads);
        // Only fileType "audio" goes to the audio list; every other type counts as video. Entries
        // are inserted first, so each list runs newest to oldest.
        if (finished.getFileType().equals("audio")) {
            audioAdapter.getData().add(0, finished);
            StateSaveActivity.writeAudioDownloadParams(this, audioAdapter.getData());
        } else {
            videoAdapter.getData().add(0, finished);
            StateSaveActivity.writeVideoDownloadParams(this, videoAdapter.getData());
        }
        // All three lists are redrawn, since one lost a row and another gained it.
        Model.getInstance().downloadAdapter.notifyDataSetChanged();
        videoAdapter.notifyDataSetChanged();
        audioAdapter.notifyDataSetChanged();
    }
}
