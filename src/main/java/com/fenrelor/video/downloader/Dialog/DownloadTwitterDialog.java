package com.fenrelor.video.downloader.Dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.Util.Model;

/**
 * Confirms the single format already held in Model.currentDownloadParams (Instagram, Twitter):
 * DownloadDialog without its format button. While it shows it is Model.downloadDialog, so that
 * DownloadDialog's cancel and download close it.
 */
public class DownloadTwitterDialog extends DownloadDialog {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Model.getInstance().downloadDialog = this;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.download_dlg_spinner_btn).setVisibility(View.GONE);
        return v;
    }
}
