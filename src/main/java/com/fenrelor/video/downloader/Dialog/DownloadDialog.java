/*
 * Bottom-anchored dialog that shows the download described by the shared Model singleton's
 * currentDownloadParams and lets the user confirm it. Type, size, file name and target directory
 * are read from those params when the view is built. The spinner button swaps this dialog for a
 * DownloadSelectDialog, and the change link opens FolderPicker, whose result is written back into
 * the directory field. Confirming resets the params' progress fields, merges them into the
 * persisted list sorted newest first, asks HomeActivity to refresh progress and shows an
 * interstitial ad.
 */
package com.fenrelor.video.downloader.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;

import java.util.ArrayList;
import java.util.Collections;

import lib.folderpicker.FolderPicker;

public class DownloadDialog extends DialogFragment {
    /**
     * Request code that onActivityResult checks to recognise the FolderPicker result.
     */
    private int FOLDERPICKER_CODE = 123;

    LinearLayout processingLayout;
    EditText filepathEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogGuide);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists only once the dialog has been created, so animation, gravity
        // and size are set here rather than in onCreate.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Bottom-centred, full screen width, and only as tall as its content.
        getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_video_download, container, false);
        processingLayout = v.findViewById(R.id.processing_layout);

        TextView videomarkTextView = v.findViewById(R.id.download_video_mark);
        TextView audiomarkTextView = v.findViewById(R.id.download_audio_mark);

        TextView typeTextView = v.findViewById(R.id.download_dlg_type_textview);
        TextView sizeTextView = v.findViewById(R.id.download_dlg_filesize_textview);
        ImageView spinnerBtn = v.findViewById(R.id.download_dlg_spinner_btn);
        TextView filenameEditText = v.findViewById(R.id.download_dlg_filename_textview);
        filepathEditText = v.findViewById(R.id.download_dlg_filepath_edittext);
        TextView changeTextView = v.findViewById(R.id.download_dlg_dirpath_change_textivew);
        TextView cancelTextView = v.findViewById(R.id.download_dlg_cancel_textivew);
        TextView downloadTextView = v.findViewById(R.id.download_dlg_download_textview);

        // Only the exact value "audio" shows the audio mark; every other type shows the video
        // mark.
        if (Model.getInstance().currentDownloadParams.getFileType().equals("audio")) {
            videomarkTextView.setVisibility(View.GONE);
            audiomarkTextView.setVisibility(View.VISIBLE);
        } else {
            videomarkTextView.setVisibility(View.VISIBLE);
            audiomarkTextView.setVisibility(View.GONE);
        }
        typeTextView.setText(Model.getInstance().currentDownloadParams.getFileExtension());
        sizeTextView.setText(Model.getInstance().currentDownloadParams.getFileSize());
        filenameEditText.setText(Model.getInstance().currentDownloadParams.getFilePath());

        // This field is what gets saved on download, so both manual edits and the picker result
        // end up in dirPath.
        filepathEditText.setText(Model.getInstance().currentDownloadParams.getDirPath());

        // Dismisses through the Model's reference to this dialog before showing the selection
        // dialog in its place.
        spinnerBtn.setOnClickListener(view -> {
            Model.getInstance().downloadDialog.dismiss();
            Model.getInstance().downloadSelectDialog = new DownloadSelectDialog();
            Model.getInstance().downloadSelectDialog.show(getActivity().getSupportFragmentManager(), "");
        });
        changeTextView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FolderPicker.class);
            intent.putExtra("title", "Select Directory to Save");
            // The current text becomes the picker's starting folder.
            intent.putExtra("location", filepathEditText.getText().toString());
            startActivityForResult(intent, FOLDERPICKER_CODE);

        });
        cancelTextView.setOnClickListener(view -> {
            Model.getInstance().downloadDialog.dismiss();
        });
        downloadTextView.setOnClickListener(view -> {
            Model.getInstance().currentDownloadParams.setDirPath(filepathEditText.getText().toString());
            Model.getInstance().currentDownloadParams.setCompleted(false);
            Model.getInstance().currentDownloadParams.setSelected(false);
            Model.getInstance().currentDownloadParams.setStarting(true);
            // currentID 0 or 2 sets hasAudio to true; any other value, for example 1, sets it to
            // false.
            if (Model.getInstance().currentID == 0 || Model.getInstance().currentID == 2) {
                Model.getInstance().currentDownloadParams.setHasAudio(true);
            } else {
                Model.getInstance().currentDownloadParams.setHasAudio(false);
            }
            // Fresh start state: zero bytes downloaded, both timestamps set to now, and -1 for
            // both download IDs.
            Model.getInstance().currentDownloadParams.setCurrentBytes(0L);
            Model.getInstance().currentDownloadParams.setFirstSaveTime(System.currentTimeMillis());
            Model.getInstance().currentDownloadParams.setLastModifiedTime(System.currentTimeMillis());
            Model.getInstance().currentDownloadParams.setDownloadID(-1);
            Model.getInstance().currentDownloadParams.setAudioDownloadID(-1);

            // The id comes from the clock in milliseconds, so two confirmations within the same
            // millisecond would get equal ids.
            Model.getInstance().currentDownloadParams.setId(System.currentTimeMillis());

            Model.getInstance().downloadDialog.dismiss();

            ArrayList<DownloadParams> downloadParamsArrayList = StateSaveActivity.readDownloadParams(getActivity());
            // A null read result means no saved list, so a new list is started.
            if (downloadParamsArrayList == null) downloadParamsArrayList = new ArrayList<>();
            downloadParamsArrayList.add(Model.getInstance().currentDownloadParams);
            // newest first
            Collections.sort(downloadParamsArrayList, (first, second) -> {
                long aLong = second.getFirstSaveTime();
                long bLong = first.getFirstSaveTime();
                return (aLong < bLong) ? -1 : ((aLong==bLong) ? 0 : 1);
            });
            // Positions are rewritten after sorting so each one equals its list index, with 0 for
            // the newest entry.
            for(int i = 0; i < downloadParamsArrayList.size(); i++) {
                downloadParamsArrayList.get(i).setPosition(i);
            }
            // The whole list is written back, replacing what was stored.
            StateSaveActivity.writeDownloadParams(getContext(), downloadParamsArrayList);
            ((HomeActivity)getActivity()).onDownloadProgress();
            AdinCube.Interstitial.show(HomeActivity.getInstance());

        });


        return v;
    }
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Results from other requests, and a cancelled picker, leave the directory text unchanged.
        if(requestCode==FOLDERPICKER_CODE && resultCode == Activity.RESULT_OK) {
            // FolderPicker returns the chosen path in the "data" extra.
            String folderLocation = data.getExtras().getString("data");
            filepathEditText.setText(folderLocation);
            Log.i("folderLocation", folderLocation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
