/*
 * Builds a plain list of formats from the parsed dialog parameters and turns the chosen one into
 * the pending download. onCreateView walks the video lists by index and appends the audio last. It
 * keeps two parallel lists, one of format records and one of row labels, so a clicked position
 * picks both. select then copies the title, the site and the chosen format into
 * Model.currentDownloadParams, which the site's flow must already have set, and replaces this
 * dialog with a new DownloadDialog held in Model.downloadDialog.
 */
package com.fenrelor.video.downloader.Dialog;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrelor.video.downloader.Util.DownloadAudioSelectParams;
import com.fenrelor.video.downloader.Util.DownloadDlgParams;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the formats of Model.currentDownloadDlgParams, each video quality and, where there is one,
 * the audio; picking one fills Model.currentDownloadParams and opens the download dialog. It shares
 * DownloadDialog's bottom-sheet window.
 */
public class DownloadSelectDialog extends DownloadDialog {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The video URL, quality and size lists are read at the same index, so they must be
        // equally long; the Facebook flow in HomeActivity appends sizes in URL order before it
        // opens this dialog.
        DownloadDlgParams dlgParams = Model.getInstance().currentDownloadDlgParams;
        ArrayList<DownloadAudioSelectParams> formats = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < dlgParams.getVideoStringArrayList().size(); i++) {
            formats.add(format("video", "MP4", dlgParams.getVideoStringArrayList().get(i), dlgParams.getVideoSizeStringArrayList().get(i)));
            rows.add("MP4  " + dlgParams.getVideoQualityStringArrayList().get(i) + "  " + dlgParams.getVideoSizeStringArrayList().get(i));
        }
        // The audio row, when present, comes after every video row, so its position equals the
        // number of video qualities; with two qualities the audio is position 2.
        if (dlgParams.isHasAudio()) {
            formats.add(format("audio", "M4A", dlgParams.getAudioURL(), dlgParams.getAudioSize()));
            rows.add("M4A  Audio  " + dlgParams.getAudioSize());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        // The click position indexes formats, which was filled in the same order as rows.
        listView.setOnItemClickListener((parent, view, position, id) -> select(formats.get(position), position));
        return listView;
    }

    /**
     * Packs the four values a row stands for; the type string, "video" or "audio", is what select
     * tests.
     */
    private static DownloadAudioSelectParams format(String type, String fileExtension, String mediaURL, String fileSize) {
        DownloadAudioSelectParams format = new DownloadAudioSelectParams();
        format.setType(type);
        format.setFileExtension(fileExtension);
        format.setMediaURL(mediaURL);
        format.setFileSize(fileSize);
        return format;
    }

    /**
     * Fills the entry that the site's flow made with the picked format, names its file as the site
     * tasks do, and hands it to a new download dialog.
     */
    private void select(DownloadAudioSelectParams format, int position) {
        DownloadDlgParams dlgParams = Model.getInstance().currentDownloadDlgParams;
        DownloadParams downloadParams = Model.getInstance().currentDownloadParams;
        // Any type other than "video" is handled as audio, with no quality and no separate audio
        // part.
        boolean isVideo = format.getType().equals("video");
        String site = Model.getInstance().directoryPath[Model.getInstance().currentID];
        downloadParams.setTitle(dlgParams.getTitle());
        downloadParams.setDuration(dlgParams.getDuration());
        downloadParams.setSiteURL(dlgParams.getSiteURL());
        downloadParams.setFileType(format.getType());
        downloadParams.setFileExtension(format.getFileExtension());
        downloadParams.setFileQuality(isVideo ? dlgParams.getVideoQualityStringArrayList().get(position) : "");
        downloadParams.setFileSize(format.getFileSize());
        downloadParams.setVideoURL(format.getMediaURL());
        // A video that has a separate audio stream also carries that stream's URL, so both parts
        // download; picking the audio itself leaves this empty.
        downloadParams.setAudioFileURL(isVideo && dlgParams.isHasAudio() ? dlgParams.getAudioURL() : "");
        // hh is the 12-hour clock, so the milliseconds, not the time, keep names apart; at 3:15:42
        // PM on the Vimeo site the name reads "Vimeo <millis>_03_15_42.mp4".
        // HomeActivity.downloadOtherSolution matches the leading site name to find the site again.
        String currentDate = new SimpleDateFormat("hh_mm_ss").format(Calendar.getInstance().getTime());
        downloadParams.setFilePath(site + " " + System.currentTimeMillis() + "_" + currentDate + "." + format.getFileExtension().toLowerCase());
        downloadParams.setDirPath(Environment.getExternalStorageDirectory() + "/Download/" + site + "/");
        // The selector closes before the confirm dialog opens, and the new dialog is stored in
        // Model.downloadDialog so that its own buttons can close it.
        dismiss();
        Model.getInstance().downloadDialog = new DownloadDialog();
        Model.getInstance().downloadDialog.show(getActivity().getSupportFragmentManager(), "");
    }
}
