/*
 * Drives the downloads listed in the shared adapter data: the service walks each row, enqueuing a
 * video request and, for a row of file type "video" with a separate audio part, an audio request,
 * or pausing and resuming parts already known to the Fetch instance held by Model. The static
 * listener receives Fetch events and hands each to updateView, which finds the row whose video or
 * audio download id matches, redraws its view through getRowView and sets the row's completion
 * flags. When a "video" row has both flags set, mergeToMp4 muxes the audio track into the video on
 * a new thread, replaces the video file with the result and calls publishResults, which broadcasts
 * the row as JSON; any other row is broadcast as soon as its video part completes. All state is
 * shared through the Model singleton, so ids and flags written in one method are read by the
 * others.
 */
package com.fenrelor.video.downloader.service;

import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.coremedia.iso.boxes.Container;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.fenrelor.video.downloader.Adapter.DownloadAdapter;
import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.InterfaceAdapter;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As an IntentService, each intent is handled on one worker thread, one intent after another.
 */
public class MergeService extends IntentService {


    /**
     * The name passed up is the name given to the service's worker thread.
     */
    public MergeService() {
        super("MergeService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                System.out.println("Merge Service Started.");

                onFetchDownloadManage();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }


    /**
     * A download id of -1 marks a row not yet handed to Fetch; any other id means the row holds a
     * Download object whose status decides between resuming, pausing and merging.
     */
    private void onFetchDownloadManage() {


        // Every row of the adapter data is visited, whether or not the list shows it.
        for(int i = 0; i<Model.getInstance().downloadAdapter.getData().size(); i++){
            DownloadParams downloadParams = Model.getInstance().downloadAdapter.getData().get(i);
            // For a new row the audio part is requested before the video, and only parts whose
            // completed flag is still false are requested.
            if(downloadParams.getDownloadID() == -1){
                if(downloadParams.isHasAudio() && downloadParams.getFileType().equals("video")){
                    if(!downloadParams.isAudioDownloadCompleted()){
                        fetchDownload(downloadParams,false);
                    }
                }
                if(!downloadParams.isVideoDownloadCompleted()){
                    fetchDownload(downloadParams,true);

                }
            }else{
                // A video part already COMPLETED needs no action in this pass.
                if(downloadParams.getDownload().getStatus() == Status.COMPLETED){

                }else{
                    // An unfinished audio part is resumed by its own id, separately from the video
                    // part.
                    if(downloadParams.isHasAudio()) {
                        if (!downloadParams.isAudioDownloadCompleted()) {
                            Model.getInstance().fetch.resume(downloadParams.getAudioDownloadID());
                        }
                    }
                    if(!downloadParams.isVideoDownloadCompleted()) {
                        // The video request is put in the state last recorded on the row's
                        // Download: a row seen as paused is paused, one seen as downloading is
                        // resumed, and any other status is left alone.
                        if (downloadParams.getDownload().getStatus() == Status.PAUSED) {
                            Model.getInstance().fetch.pause(downloadParams.getDownload().getId());
                        } else if (downloadParams.getDownload().getStatus() == Status.DOWNLOADING) {
                            Model.getInstance().fetch.resume(downloadParams.getDownload().getId());
                        }
                    }
                    // Starts a merge only when both parts are done, the row's completed flag is
                    // false and getRowView yields a view.
                    if(downloadParams.isHasAudio() && downloadParams.isAudioDownloadCompleted() && downloadParams.isVideoDownloadCompleted() && downloadParams.getFileType().equals("video")){
                       View view = getRowView(downloadParams);
                       if(view!=null){
                           if(!downloadParams.isCompleted()){
                               mergeToMp4(downloadParams);
                           }
                       }
                    }
                }
            }
        }
    }

    /**
     * Public and static, so it exists without a service instance and lasts beyond each intent; its
     * callbacks reach rows only through the Model singleton and change their views directly.
     */
    public static FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onAdded(@NotNull Download download) {
            System.out.println("Added");
        }

        // Every callback that passes a speed of 0 leaves the speed text untouched in updateView's
        // DOWNLOADING case, since that text is only written for a non-zero rate.
        @Override
        public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
            System.out.println("Queued");
            updateView(download,0);
        }
        @Override
        public void onWaitingNetwork(@NotNull Download download) {
            System.out.println("Waiting Network");
            updateView(download,0);
        }

        // Completion runs through updateView, which sets the part's completed flag and then starts
        // a merge or sends the broadcast.
        @Override
        public void onCompleted(@NotNull Download download) {
            updateView(download,0);
            System.out.println("Downloading Completed");
        }

        @Override
        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            // An error status is not one of updateView's named cases, so it only stores the
            // Download on the row.
            updateView(download,0);
            // A download error is retried at once with the same download id, unless the server
            // refused the request, which a retry would not change.
            if (error != com.tonyodev.fetch2.Error.REQUEST_NOT_SUCCESSFUL) {
                Model.getInstance().fetch.retry(download.getId());
            }
        }

        @Override
        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
            // With a speed of 0 the progress bar and sizes refresh while the speed text keeps the
            // last value onProgress wrote.
            updateView(download,0);
        }

        @Override
        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
            // Matches only the video download id, so the start of an audio part leaves the button
            // unchanged; the loop stops at the first matching row, and the Download and starting
            // flag are stored only when a view was found.
            if(Model.getInstance().downloadAdapter.getData().size()>0){
                for(int i = 0; i<Model.getInstance().downloadAdapter.getData().size(); i++) {
                    DownloadParams downloadParams = Model.getInstance().downloadAdapter.getItem(i);
                    if(downloadParams.getDownloadID() == download.getId()){
                        System.out.println(downloadParams.getDownloadID() +"th Downloading Started");
                        View view = getRowView(downloadParams);
                        if(view!=null){
                            DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder) view.getTag();
                            viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_pause_button));
                            viewHolder.playImageView.setText("Pause");
                            viewHolder.playImageView.clearAnimation();
                            downloadParams.setStarting(true);
                            downloadParams.setDownload(download);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
            // The only callback that passes a real rate, so it alone updates the speed text; for
            // example a rate of 0 here leaves the previous speed on screen.
            updateView(download,downloadedBytesPerSecond);
        }

        @Override
        public void onPaused(@NotNull Download download) {
            // The PAUSED case shows the Resume button and clears the row's starting flag.
            updateView(download,0);
        }

        @Override
        public void onResumed(@NotNull Download download) {
            // Mirrors onStarted: a resumed video part shows the Pause button again and stops any
            // spinning left over from a QUEUED or ADDED state.
            if(Model.getInstance().downloadAdapter.getData().size()>0){
                for(int i = 0; i<Model.getInstance().downloadAdapter.getData().size(); i++) {
                    DownloadParams downloadParams = Model.getInstance().downloadAdapter.getItem(i);
                    if(downloadParams.getDownloadID() == download.getId()){
                        System.out.println(downloadParams.getDownloadID() +"th Downloading Resumed");
                        View view = getRowView(downloadParams);
                        if(view!=null){
                            DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder) view.getTag();
                            viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_pause_button));
                            viewHolder.playImageView.setText("Pause");
                            viewHolder.playImageView.clearAnimation();
                            downloadParams.setStarting(true);
                            downloadParams.setDownload(download);
                        }
                        break;
                    }
                }
            }
        }

        // Cancelled, removed and deleted statuses all fall to updateView's default case, which
        // only stores the Download.
        @Override
        public void onCancelled(@NotNull Download download) {
            updateView(download,0);
        }

        @Override
        public void onRemoved(@NotNull Download download) {
            updateView(download,0);
        }

        @Override
        public void onDeleted(@NotNull Download download) {
            updateView(download,0);
        }
    };

    /**
     * Enqueues one part of a row: isVideo true picks the video URL and its final path, false the
     * audio URL and a root-directory path. The ids are recorded only in the enqueue callback, once
     * Fetch accepts the request, so the row keeps its earlier ids until then.
     */
    private void fetchDownload(DownloadParams downloadParams, boolean isVideo){


        // The time is read once so the name in the requested path and the name stored by the
        // callback are the same string, e.g. row id 7 at 123456 ms gives "7_123456.m4a" in both.
        long currentTime = System.currentTimeMillis();
        String audioFileName = downloadParams.getId() + "_" + currentTime+".m4a";
        final String fileURL = isVideo ? downloadParams.getVideoURL():downloadParams.getAudioFileURL();
        // A video goes straight to its final path under the download directory, while the audio
        // part gets a .m4a name of its row's id and the time in the root directory so it cannot
        // clash with the video file, nor with another row's audio part started in the same
        // millisecond.
        final String filePath = isVideo ? downloadParams.getDirPath() + downloadParams.getFilePath():Model.getRootDirPath(MergeService.this) + "/" + audioFileName;
        // A one-element array lets the callback lambda replace the request, since a local variable
        // used in a lambda must stay effectively final.
        Request[] request = new Request[]{new Request(fileURL, filePath)};
        request[0].addHeader("Accept", "*/*");
        // Low priority and any network type, so the part may download on metered connections too.
        request[0].setPriority(Priority.LOW);
        request[0].setNetworkType(NetworkType.ALL);

        Model.getInstance().fetch.enqueue(request[0],
                updatedRequest -> {
                    request[0] = updatedRequest;
                    // For a row with audio, isVideo decides which id field gets the Fetch id; a
                    // row without audio always stores it as the download id. Inside the lambda
                    // this is the service, so the stored audio path matches the one requested.
                    if(downloadParams.isHasAudio()) {
                        if(!isVideo) {
                            downloadParams.setAudioMergeFilePath(Model.getRootDirPath(this) + "/" + audioFileName);
                            downloadParams.setAudioDownloadID(request[0].getId());
                        }else{
                            downloadParams.setDownloadID(request[0].getId());
                         }
                    }else{
                        downloadParams.setDownloadID(request[0].getId());
                    }
                },
                error -> {
                    // An enqueue failure is only printed; the row's ids and paths are left as they
                    // were.
                    System.out.println(error.toString());
                });
    }

    /**
     * Returns the adapter index of the row with the same id as the given row, or -1 if there is
     * none.
     */
    public static int getPosition(DownloadParams downloadParams) {
        // Matching by id rather than by reference lets a different DownloadParams object with the
        // same id find the row; with duplicate ids the first one wins.
        int index = -1;
        for(int i = 0; i<Model.getInstance().downloadAdapter.getData().size(); i++){
            if(Model.getInstance().downloadAdapter.getData().get(i).getId() == downloadParams.getId()){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The row's view in the list, whose children start at its first visible position. A row out of
     * sight gets a view that the adapter binds apart from the list, so its events still update it.
     */
    private static View getRowView(DownloadParams downloadParams) {
        ListView listView = Model.getInstance().downloadListView;
        int position = getPosition(downloadParams);
        // The child index is the adapter position minus the first visible position, e.g. position
        // 12 with row 10 at the top gives child 2; an index outside the visible children makes
        // getChildAt return null.
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        return view != null ? view : Model.getInstance().downloadAdapter.getView(position, null, listView);
    }


    /**
     * Routes one Fetch event to the rows: a row whose video id matches is redrawn by status and
     * has its flags updated, otherwise a row whose audio id matches is checked only for
     * completion. The scan does not stop at a match, so every row carrying the id is handled.
     */
    public static void updateView(Download download, long downloadedBytesPerSecond) {

        if(Model.getInstance().downloadAdapter.getData().size()>0){
            for(int i = 0; i<Model.getInstance().downloadAdapter.getData().size(); i++) {
                DownloadParams downloadParams = Model.getInstance().downloadAdapter.getData().get(i);
                if(downloadParams.getDownloadID() == download.getId()){

                    View view = getRowView(downloadParams);
                    if(view!=null){
                        DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder) view.getTag();

                        switch (download.getStatus()){
                            case DOWNLOADING: {

                                // A progress of -1 is shown as 0 rather than passed to the bar.
                                int progress = download.getProgress() == -1 ? 0 : download.getProgress();
                                viewHolder.progressBar.setProgress(progress);
                                viewHolder.progressBar.setMax(100);

                                String downloadSpeed = Model.getInstance().humanReadableByteCount(downloadedBytesPerSecond,true);
                                String totalSize = Model.getInstance().humanReadableByteCount(download.getTotal(),true);
                                String currentSize = Model.getInstance().humanReadableByteCount(download.getDownloaded(),true);
                                viewHolder.currentSizeTextView.setText(currentSize + "/" + totalSize);

                                // Only onProgress passes a non-zero rate, so the other callbacks
                                // leave the speed text as it was.
                                if(downloadedBytesPerSecond!=0) {
                                    viewHolder.speedTextView.setText(downloadSpeed + "/s");
                                }
                                viewHolder.totalFileSizeTextView.setText(totalSize);

                                downloadParams.setStarting(true);
                                // This is the same row object as downloadParams, fetched again by
                                // index.
                                Model.getInstance().downloadAdapter.getData().get(i).setDownload(download);
                                break;
                            }
                            // A queued part shows the spinning refresh icon with the Merging
                            // label, the same look the ADDED case and the COMPLETED case of a row
                            // with audio use.
                            case QUEUED: {
                                viewHolder.speedTextView.setText("Queued");
                                // Downloaded bytes are formatted here, while the total is the
                                // row's stored file size text.
                                viewHolder.currentSizeTextView.setText(Model.getInstance().humanReadableByteCount(download.getDownloaded(), true) + "/" + downloadParams.getFileSize());
                                viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_refresh_gray_24dp));
                                viewHolder.playImageView.setText("Merging");
                                Animation rotation = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.refresh_rotation);
                                viewHolder.playImageView.setAnimation(rotation);
                                downloadParams.setDownload(download);

                                Model.getInstance().downloadAdapter.getData().get(i).setDownload(download);
                                break;
                            }
                            // Clears the starting flag that the DOWNLOADING case and onStarted
                            // set.
                            case PAUSED: {
                                viewHolder.speedTextView.setText("Paused");

                                viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_resume_button));
                                viewHolder.playImageView.setText("Resume");
                                viewHolder.playImageView.clearAnimation();
                                String totalSize = Model.getInstance().humanReadableByteCount(download.getTotal(),true);
                                String currentSize = Model.getInstance().humanReadableByteCount(download.getDownloaded(),true);
                                int progress = download.getProgress() == -1 ? 0 : download.getProgress();
                                viewHolder.progressBar.setProgress(progress);
                                viewHolder.progressBar.setMax(100);
                                viewHolder.currentSizeTextView.setText(currentSize + "/" + totalSize);
                                downloadParams.setStarting(false);
                                Model.getInstance().downloadAdapter.getData().get(i).setDownload(download);
                                break;
                            }
                            case ADDED: {
                                viewHolder.speedTextView.setText("Added");
                                // Nothing is downloaded yet, so the current size is written as a
                                // fixed "0.0MB".
                                viewHolder.currentSizeTextView.setText("0.0MB" + "/" + downloadParams.getFileSize());
                                viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_refresh_gray_24dp));
                                viewHolder.playImageView.setText("Merging");
                                Animation rotation = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.refresh_rotation);
                                viewHolder.playImageView.setAnimation(rotation);
                                Model.getInstance().downloadAdapter.getData().get(i).setDownload(download);
                                break;
                            }
                            // Only the video part reaches this case, since a matching audio id is
                            // handled in the else branch below. A row with audio keeps the
                            // spinning icon until its merge is broadcast; any other row shows Play
                            // at once.
                            case COMPLETED: {
                                System.out.println(downloadParams.getDownloadID() +"th Video Downloading Completed");
                                if(downloadParams.isHasAudio()){
                                    viewHolder.speedTextView.setText(R.string.completing);
                                    viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_refresh_gray_24dp));
                                    viewHolder.playImageView.setText("Merging");
                                    Animation rotation = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.refresh_rotation);
                                    viewHolder.playImageView.setAnimation(rotation);
                                }else {
                                    viewHolder.playImageView.setBackground(HomeActivity.getInstance().getResources().getDrawable(R.drawable.ic_play_button));
                                    viewHolder.playImageView.setText("Play");
                                    viewHolder.playImageView.clearAnimation();
                                }
                                viewHolder.progressBar.setProgress(100);
                                viewHolder.progressBar.setMax(100);
                                // The video flag is set only once, so a repeated COMPLETED event
                                // redraws the row but starts no second merge or broadcast.
                                // Whichever part finishes second starts the merge: if video
                                // finishes first, audio is still false here, and the audio branch
                                // later sees the video flag and merges.
                                if(!downloadParams.isVideoDownloadCompleted()){
                                    Model.getInstance().downloadAdapter.getData().get(i).setVideoDownloadCompleted(true);
                                    // The merge needs the file type to be "video"; a row with
                                    // audio of another type is broadcast straight away.
                                    if(downloadParams.isHasAudio() && downloadParams.getFileType().equals("video")) {
                                        if(downloadParams.isAudioDownloadCompleted()){
                                            mergeToMp4(downloadParams);
                                        }
                                    }else{
                                        publishResults(downloadParams);
                                    }
                                }
                                break;
                            }
                            default: {
                                Model.getInstance().downloadAdapter.getData().get(i).setDownload(download);
                                break;
                            }
                        }
                    }
                }else{
                    // Only a COMPLETED audio part of a "video" row with a view is acted on; other
                    // audio statuses leave the row's view as it is.
                    if(downloadParams.getAudioDownloadID() == download.getId()){

                     if(downloadParams.getFileType().equals("video") && download.getStatus() == Status.COMPLETED) {
                         System.out.println(downloadParams.getDownloadID() +"the Merge Audio Downloading Completed");

                         View view = getRowView(downloadParams);
                            if(view != null){
                                if(!downloadParams.isAudioDownloadCompleted()){
                                    Model.getInstance().downloadAdapter.getData().get(i).setAudioDownloadCompleted(true);
                                    if(downloadParams.isVideoDownloadCompleted()) {
                                        mergeToMp4(downloadParams);
                                    }
                                }
                            }
                     }
                    }
                }
            }
        }
    }


    /**
     * Returns at once and merges on a new thread each call, so callers never wait for the file to
     * be written. The audio file's first track is added to the movie built from the video file and
     * the combined movie is written out.
     */
    public static void mergeToMp4(DownloadParams downloadParams) {
        Thread mergeThread = new Thread(() -> {
            // The merged file goes to a new time-stamped name in the same directory, so the source
            // video stays readable while the builder reads its tracks; as with the audio part, the
            // row's id in it keeps merges that start in the same millisecond apart.
            String mergedMP4FilePath = downloadParams.getDirPath() + downloadParams.getId() + "_" + System.currentTimeMillis() + ".mp4";
            try {
                // Both source files must exist and parse as MP4; an IOException is printed and
                // leaves both sources and the row untouched.
                Movie video = MovieCreator.build(downloadParams.getDirPath() + downloadParams.getFilePath()); // videoTrack file path
                Movie audio = MovieCreator.build(downloadParams.getAudioMergeFilePath()); // audioTrack file path

                video.addTrack(audio.getTracks().get(0));
                Container out = new DefaultMp4Builder().build(video);
                // Try-with-resources closes the output stream even when writing the container
                // fails.
                try (FileOutputStream fos = new FileOutputStream(new File(mergedMP4FilePath))) {
                    out.writeContainer(fos.getChannel());
                }
                File inAudioFile = new File(downloadParams.getAudioMergeFilePath());
                // The audio part is deleted as soon as the merged file is written, whatever
                // happens to the video afterwards.
                inAudioFile.delete();

                File inVideoFile = new File(downloadParams.getDirPath() + downloadParams.getFilePath());
                // The merged file takes the video's path only if deleting the original succeeds,
                // so the row's stored path keeps pointing at the playable file; otherwise the
                // merged file stays under its time-stamped name and no broadcast is sent.
                if (inVideoFile.delete()) {
                    File tempOutFile = new File(mergedMP4FilePath);
                    tempOutFile.renameTo(inVideoFile);
                    publishResults(downloadParams);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        mergeThread.start();
    }


    /**
     * May run on the merge thread as well as the caller's thread. InterfaceAdapter is registered
     * for the row's Download field when the row is turned into JSON.
     */
    private static void publishResults(DownloadParams downloadParams) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Download.class, new InterfaceAdapter<Download>()).create();
        String downloadItem = gson.toJson(downloadParams);

        // Receivers must listen for the "MERGE_NOTIFICATION" action and read the JSON row from the
        // "DOWNLOADITEM" extra; the broadcast is sent through the HomeActivity instance, so that
        // instance must exist.
        Intent extraIntent = new Intent("MERGE_NOTIFICATION");
        extraIntent.putExtra("DOWNLOADITEM", downloadItem);
        System.out.println("Merge Result Broadcast Sending..");
        HomeActivity.getInstance().sendBroadcast(extraIntent);
    }


}
