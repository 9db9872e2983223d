package com.fenrelor.video.downloader.Adapter;

import android.content.Context;

import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import java.util.ArrayList;

/**
 * The rows of the download list and of the finished videos, on DownloadAudioAdapter's row layout. A
 * finished row behaves as an audio row does; a running one shows its progress, and its play button
 * pauses and resumes it.
 */
public class DownloadAdapter extends DownloadAudioAdapter {
    public DownloadAdapter(Context context, ArrayList<DownloadParams> downloadParamsArrayList) {
        super(context, downloadParamsArrayList);
    }

    /**
     * Unlike the audio adapter, returns the DownloadParams itself, as MergeService reads it.
     */
    @Override
    public DownloadParams getItem(int i) {
        return getData().get(i);
    }

    @Override
    protected void initView(final ViewHolder viewHolder, final int position) {
        super.initView(viewHolder, position);
        final DownloadParams item = getItem(position);
        if (item.isCompleted()) {
            viewHolder.fileTypeTextView.setText("Video : " + item.getFileExtension());
            return;
        }
        Download download = item.getDownload();
        boolean paused = download.getStatus() == Status.PAUSED;
        viewHolder.progressBar.setMax(100);
        viewHolder.progressBar.setProgress(Math.max(download.getProgress(), 0));
        viewHolder.speedTextView.setText(paused ? "Paused" : "");
        viewHolder.currentSizeTextView.setText(Model.getInstance().humanReadableByteCount(download.getDownloaded(), true) + "/" + item.getFileSize());
        viewHolder.playImageView.setBackground(context.getResources().getDrawable(paused ? R.drawable.ic_resume_button : R.drawable.ic_pause_button));
        viewHolder.playImageView.setText(paused ? "Resume" : "Pause");
        // The video part and, where the entry has one, its audio part pause and resume together.
        viewHolder.playImageView.setOnClickListener(view -> {
            Status status = item.getDownload().getStatus();
            if (status == Status.PAUSED) {
                Model.getInstance().fetch.resume(item.getDownloadID());
                if (item.isHasAudio()) Model.getInstance().fetch.resume(item.getAudioDownloadID());
            } else if (status == Status.DOWNLOADING) {
                Model.getInstance().fetch.pause(item.getDownloadID());
                if (item.isHasAudio()) Model.getInstance().fetch.pause(item.getAudioDownloadID());
            }
        });
    }

    /**
     * Stores the download list or the finished videos, whichever this adapter shows.
     */
    @Override
    protected void saveData() {
        if (this == Model.getInstance().downloadAdapter) {
            StateSaveActivity.writeDownloadParams(context, getData());
        } else {
            StateSaveActivity.writeVideoDownloadParams(context, getData());
        }
    }
}
