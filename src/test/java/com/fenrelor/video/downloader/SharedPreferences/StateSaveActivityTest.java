/*
 * Checks that a fetch2 Download set on a DownloadParams survives StateSaveActivity's write and
 * read. A real download from TestServer is run to completion, so the stored Download has a known
 * id, status and progress. A list of that entry and an untouched one is then written and read
 * back.
 */
package com.fenrelor.video.downloader.SharedPreferences;

import android.content.Context;

import com.fenrelor.video.downloader.TestServer;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StateSaveActivityTest {
    @Test
    public void downloadSetByFetchComesBackFromTheStoredList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (TestServer server = new TestServer()) {
            String url = server.serve("/video.mp4", new byte[3000]);
            Fetch fetch = new Fetch();
            DownloadParams params = new DownloadParams();
            fetch.addListener(new AbstractFetchListener() {
                @Override
                public void onCompleted(Download download) {
                    params.setDownload(download);
                }
            });
            Request request = new Request(url, new File(context.getFilesDir(), "video.mp4").getPath());
            fetch.enqueue(request, r -> { }, e -> { });
            // Polling getStatus before onCompleted runs needs getDownload to be non-null on a
            // fresh DownloadParams, which the last assertion also relies on.
            TestServer.waitFor(() -> params.getDownload().getStatus() == Status.COMPLETED);

            ArrayList<DownloadParams> list = new ArrayList<>();
            list.add(params);
            list.add(new DownloadParams());
            StateSaveActivity.writeDownloadParams(context, list);
            ArrayList<DownloadParams> read = StateSaveActivity.readDownloadParams(context);

            Download download = read.get(0).getDownload();
            assertEquals(request.getId(), download.getId());
            assertEquals(Status.COMPLETED, download.getStatus());
            // Progress 100 is expected on the copy read back, matching the completed 3000-byte
            // download.
            assertEquals(100, download.getProgress());
            // the placeholder of an entry that no download was set on stays in place
            assertEquals(0, read.get(1).getDownload().getId());
        }
    }
}
