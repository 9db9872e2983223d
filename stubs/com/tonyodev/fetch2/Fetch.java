/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each request's URL over HTTP into its file, off the main thread, and tells its
 * listeners on the main thread. A paused download goes on from the bytes already on disk.
 */
public class Fetch {
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool runs every download at the same time, whereas Fetch runs at most its
     * configured concurrent limit at once, which is one by default.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Downloads live only in this map, so a new Fetch knows none of them, whereas Fetch keeps them
     * in a database and finds them again.
     */
    private final Map<Integer, DownloadInfo> downloads = new ConcurrentHashMap<>();
    private final Set<Integer> pausing = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    /**
     * Hands the request to onEnqueued at once, then reports it added and queued and starts it. A
     * request whose id is known and has not failed goes to onError instead.
     */
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        DownloadInfo known = downloads.get(request.getId());
        if (known != null && known.status != Status.FAILED) {
            onError.call(Error.REQUEST_ALREADY_EXIST);
            return;
        }
        DownloadInfo download = new DownloadInfo(request);
        downloads.put(download.getId(), download);
        // Called at once on the caller's thread, before any listener hears of the download,
        // whereas Fetch delivers this callback later on the main thread.
        onEnqueued.call(request);
        Download added = download.copy();
        download.status = Status.QUEUED;
        Download queued = download.copy();
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) listener.onAdded(added);
            for (FetchListener listener : listeners) listener.onQueued(queued, false);
        });
        executor.execute(() -> transfer(download, false));
    }

    /** Stops a queued or running download; it reports onPaused. */
    public void pause(int id) {
        DownloadInfo download = downloads.get(id);
        if (download != null && (download.status == Status.QUEUED || download.status == Status.DOWNLOADING)) {
            pausing.add(id);
        }
    }

    /** Goes on with a paused download from the bytes on disk; it reports onResumed. */
    public void resume(int id) {
        DownloadInfo download = downloads.get(id);
        if (download != null && download.status == Status.PAUSED) {
            download.status = Status.QUEUED;
            executor.execute(() -> transfer(download, true));
        }
    }

    /** Starts a failed download again from its first byte. */
    public void retry(int id) {
        DownloadInfo download = downloads.get(id);
        if (download != null && download.status == Status.FAILED) {
            download.status = Status.QUEUED;
            download.error = null;
            executor.execute(() -> transfer(download, false));
        }
    }

    private void transfer(DownloadInfo download, boolean resuming) {
        File file = new File(download.getFile());
        long onDisk = resuming && file.exists() ? file.length() : 0;
        HttpURLConnection connection = null;
        try {
            if (pausing.remove(download.getId())) {
                paused(download);
                return;
            }
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
            for (Map.Entry<String, String> header : download.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (onDisk > 0) connection.setRequestProperty("Range", "bytes=" + onDisk + "-");
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                failed(download, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code));
                return;
            }
            // A server that ignores the range sends the whole file again.
            boolean append = onDisk > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            download.downloaded = append ? onDisk : 0;
            download.total = length < 0 ? -1 : download.downloaded + length;
            download.status = Status.DOWNLOADING;
            Download started = download.copy();
            if (resuming) {
                post(listener -> listener.onResumed(started));
            } else {
                post(listener -> listener.onStarted(started, Collections.emptyList(), 1));
            }
            long startTime = System.currentTimeMillis();
            long startBytes = download.downloaded;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        progress(download, startTime, startBytes);
                    }
                    if (pausing.remove(download.getId())) {
                        paused(download);
                        return;
                    }
                }
            }
            if (download.total < 0) download.total = download.downloaded;
            progress(download, startTime, startBytes);
            pausing.remove(download.getId());
            download.status = Status.COMPLETED;
            Download completed = download.copy();
            post(listener -> listener.onCompleted(completed));
        } catch (IOException e) {
            failed(download, Error.UNKNOWN_IO_ERROR, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void progress(DownloadInfo download, long startTime, long startBytes) {
        long elapsedMillis = Math.max(1, System.currentTimeMillis() - startTime);
        long bytesPerSecond = (download.downloaded - startBytes) * 1000 / elapsedMillis;
        long eta = bytesPerSecond > 0 && download.total > 0
                ? (download.total - download.downloaded) * 1000 / bytesPerSecond : -1;
        Download snapshot = download.copy();
        post(listener -> listener.onProgress(snapshot, eta, bytesPerSecond));
    }

    private void paused(DownloadInfo download) {
        download.status = Status.PAUSED;
        Download snapshot = download.copy();
        post(listener -> listener.onPaused(snapshot));
    }

    private void failed(DownloadInfo download, Error error, Throwable throwable) {
        pausing.remove(download.getId());
        download.status = Status.FAILED;
        download.error = error;
        Download snapshot = download.copy();
        post(listener -> listener.onError(snapshot, error, throwable));
    }

    private void post(Func<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) event.call(listener);
        });
    }
}
