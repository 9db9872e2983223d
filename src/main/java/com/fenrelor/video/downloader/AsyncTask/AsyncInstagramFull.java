/*
 * Takes five strings for one clip: video URL, thumbnail URL, title, page URL and a status flag. In
 * the background it measures the clip's length with MediaPlayer and its byte size over HTTP, then
 * fills the shared currentDownloadParams in the Model singleton and opens a DownloadTwitterDialog.
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground copies the inputs
 * into fields and returns "error", "success" or "fail", and onPostExecute reads those fields to
 * build the download record. The context must be a HomeActivity, because onPostExecute casts it to
 * reach the fragment manager.
 */
package com.fenrelor.video.downloader.AsyncTask;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import com.fenrelor.video.downloader.Dialog.DownloadTwitterDialog;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;
import com.syd.oden.circleprogressdialog.core.CircleProgressDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The fields are written in doInBackground and read in onPostExecute. AsyncTask runs these two in
 * order, so onPostExecute sees the values stored by the same run.
 */
public class AsyncInstagramFull extends AsyncTask<String, String, String> {
    Context context;

    /**
     * Created in onPreExecute. It is dismissed either right after the download dialog opens or by
     * the flag check at the end of onPostExecute.
     */
    CircleProgressDialog circleProgressDialog ;

    /**
     * Size text from Model.humanReadableByteCount. It stays "" when the size lookup fails.
     */
    String videoSize = "";
    String videoLink = "";
    String thumbLink = "";
    String title = "";
    String siteURL = "";
    /**
     * Whole seconds as a decimal string. Model.getFormatedTime formats it only when status is "0".
     */
    String duration = "";
    /**
     * "0" selects the MP4 video fields in onPostExecute; any other value selects the GIF fields.
     */
    String status = "";

    public AsyncInstagramFull(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        circleProgressDialog = new CircleProgressDialog(context);
        circleProgressDialog.setText("URL fetching...");
        circleProgressDialog.setTextColor(Color.WHITE);
        circleProgressDialog.setCancelable(false);
        circleProgressDialog.showDialog();
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects at least five parameters. Any empty one returns "error" before a field is set,
        // so all fields keep their "" defaults.
        if (params[0].isEmpty() ||
                params[1].isEmpty() ||
                params[2].isEmpty() ||
                params[3].isEmpty() ||

                params[4].isEmpty()
                )
            return "error";

        videoLink = params[0];
        thumbLink = params[1];
        title = params[2];
        siteURL = params[3];
        status = params[4];

        // MediaPlayer.create returns null when the source cannot be prepared; the duration is then
        // 0, which the dialog shows as no duration.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(params[0]));
        // Integer division drops the milliseconds, so a clip of 65 400 ms gives 65.
        int mDur = mp != null ? mp.getDuration()/1000 : 0;

        duration = mDur + "";
        if (mp != null) {
            // Released as soon as the length is read, so the player's resources are freed before
            // the network request.
            mp.release();
        }

        /*-----Get Video Content Length to Calculate Video Size-----*/
        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // getContentLength gives -1 when the response has no Content-Length header, and that
            // -1 is passed on as is.
            int fileLength = connection.getContentLength();
            videoSize = Model.getInstance().humanReadableByteCount(fileLength, true);

            System.out.println("-----Video Size-----" + videoSize + "--------------");

            connection.disconnect();

            return "success";

        } catch (MalformedURLException e) {

            return "fail";
        } catch (IOException e) {

            return "fail";
        }

    }

    @Override
    protected void onPostExecute(String s) {
        // Records whether the download dialog was shown. When it is false, the check at the end
        // dismisses the progress dialog.
        boolean flag = false;
        // Only "error" or an empty result shows the not-found toast. "fail" does not contain
        // "error", so it still builds the record and opens the dialog, with an empty size.
        if (s != null)
            if (s.isEmpty() || s.contains("error")) {
                flag = false;

                Toast.makeText(context,  "The Video ID is not existed!", Toast.LENGTH_SHORT).show();

            }   else {
                flag = true;
                try {
                    // Replaces the record held by the Model singleton, so every setter below fills
                    // the new object.
                    Model.getInstance().currentDownloadParams = new DownloadParams();

                    Model.getInstance().currentDownloadParams.setThumbnail(thumbLink);
                    Model.getInstance().currentDownloadParams.setTitle(title);
                    Model.getInstance().currentDownloadParams.setSiteURL(siteURL);

                    Date dNow = Calendar.getInstance().getTime();
                    // hh is the 12-hour clock: 3:07:09 PM formats as "03_07_09". The millisecond
                    // timestamp placed before it in the file name keeps names apart when this text
                    // repeats.
                    SimpleDateFormat ft = new SimpleDateFormat("hh_mm_ss");
                    String currentDate = ft.format(dNow);

                    Model.getInstance().currentDownloadParams.setFileType("video");

                    if(status.equals("0")) {
                        Model.getInstance().currentDownloadParams.setDuration(Model.getInstance().getFormatedTime(duration));
                        Model.getInstance().currentDownloadParams.setFileQuality("1080P");
                        Model.getInstance().currentDownloadParams.setFileExtension("MP4");
                        Model.getInstance().currentDownloadParams.setFileResolution("1080*1080");
                    } else {
                        Model.getInstance().currentDownloadParams.setFileQuality("");
                        Model.getInstance().currentDownloadParams.setFileExtension("GIF");
                        Model.getInstance().currentDownloadParams.setFileResolution("");
                        Model.getInstance().currentDownloadParams.setDuration("00:00");
                    }

                    Model.getInstance().currentDownloadParams.setAudioFileURL("");

                    Model.getInstance().currentDownloadParams.setHasAudio(false);
                    Model.getInstance().currentDownloadParams.setSelected(false);
                    Model.getInstance().currentDownloadParams.setCompleted(false);
                    Model.getInstance().currentDownloadParams.setFilePath("Instagram " + System.currentTimeMillis() + "_" + currentDate + ".mp4");
                    // currentID must be a valid index into directoryPath. An out-of-range value
                    // throws, lands in the catch below and shows the parsing-error toast.
                    Model.getInstance().currentDownloadParams.setDirPath(Environment.getExternalStorageDirectory() + "/Download/" + Model.getInstance().directoryPath[Model.getInstance().currentID] + "/");

                    Model.getInstance().currentDownloadParams.setVideoURL(videoLink);
                    Model.getInstance().currentDownloadParams.setFileSize(videoSize);

                    // The cast needs context to be a HomeActivity. A ClassCastException is caught
                    // below, and the progress dialog is then closed by the flag check.
                    new DownloadTwitterDialog().show(((HomeActivity) context).getSupportFragmentManager(), "");
                    System.out.println("Twitter API Success");

                    circleProgressDialog.dismiss();

                } catch (Exception e) {
                    flag = false;

                    Toast.makeText(context,  "Parsing Error!!!", Toast.LENGTH_SHORT).show();
                }

            }

        if (!flag) {
            circleProgressDialog.dismiss();
        }

    }

    /**
     * Pads each part separated by ":" to at least two characters with one leading zero, so "1:5"
     * becomes "01:05" and "12:30" stays the same.
     */
    private String getDuration(String duration) {
        String result = "";
        String times[] = duration.split(":");
        String time;
        int size = times.length;

        for (int i = 0; i < size; i++) {
            if (times[i].length() < 2)
                time = "0" + times[i];
            else
                time = times[i];

            result += time + ((i != size - 1) ? ":" : "");
        }
        System.out.println(result);
        return result;

    }

    /**
     * Repeats the size lookup for params[0] and writes it into the outer videoSize. On success it
     * dismisses the outer progress dialog, updates the existing currentDownloadParams (so that
     * record must already be set) and opens the download dialog.
     */
    public class AsyncSize extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                videoSize = Model.getInstance().humanReadableByteCount(fileLength, true);

                System.out.println("-----Video Size-----" + AsyncInstagramFull.this.videoSize + "--------------");

                connection.disconnect();

                return "success";

            } catch (MalformedURLException e) {

                return "fail";
            } catch (IOException e) {

                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // Any result other than "success" only logs, and the progress dialog stays open.
            if (s.equals("success")) {
                circleProgressDialog.dismiss();
                Model.getInstance().currentDownloadParams.setFileSize(videoSize);

                new DownloadTwitterDialog().show(((HomeActivity) context).getSupportFragmentManager(), "");
                System.out.println("Twitter API Success");

            } else {

                System.out.println("Data Receiving...");

            }

        }
    }
}
