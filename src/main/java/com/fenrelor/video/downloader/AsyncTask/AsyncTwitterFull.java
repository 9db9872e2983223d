/*
 * Takes seven strings for one clip, checks them, looks up the clip's byte size over HTTP in the
 * background, then fills the Model singleton's currentDownloadParams and opens a
 * DownloadTwitterDialog. The parameters are, in order: video URL, thumbnail URL, title, page URL,
 * duration text, video ID and status. Status "0" marks an MP4 video that needs a duration; any
 * other value marks a GIF. onPreExecute shows a progress dialog that cannot be cancelled, the
 * fields carry the inputs from doInBackground to onPostExecute, and the context must be a
 * HomeActivity for the download dialog to open.
 */
package com.fenrelor.video.downloader.AsyncTask;

import android.content.Context;
import android.graphics.Color;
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

public class AsyncTwitterFull extends AsyncTask<String, String, String> {
    Context context;

    CircleProgressDialog circleProgressDialog ;

    String videoSize = "";
    String videoLink = "";
    String thumbLink = "";
    String title = "";
    String siteURL = "";
    String duration = "";
    /**
     * Used only in the saved file name, as in "Twitter 123_03_07_09.mp4" for ID "123".
     */
    String videoID = "";
    String status = "";

    public AsyncTwitterFull(Context context) {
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
        // Expects at least seven parameters. The duration may be empty only when the status is not
        // "0", because the GIF branch ignores it and sets "00:00". That is why params[4] is left
        // out of the next check.
        if(params[6].equals("0") && params[4].isEmpty())
            return "error";

        if (params[0].isEmpty() ||
                params[1].isEmpty() ||
                params[2].isEmpty() ||
                params[3].isEmpty() ||
                params[5].isEmpty() ||
                params[6].isEmpty()
                )
            return "error";

        videoLink = params[0];
        thumbLink = params[1];
        title = params[2];
        siteURL = params[3];
        // Kept as given, for example "1:5", and padded by getDuration in onPostExecute.
        duration = params[4];
        videoID = params[5];
        status = params[6];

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
            // -1 goes to humanReadableByteCount unchanged.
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
        // True only once the download dialog has been shown. Otherwise the check at the end
        // dismisses the progress dialog.
        boolean flag = false;
        // "fail" does not contain "error", so a failed size lookup still reaches the else branch
        // and opens the dialog with an empty size.
        if (s != null)
            if (s.isEmpty() || s.contains("error")) {
                flag = false;

                Toast.makeText(context,  "The Video ID is not existed!", Toast.LENGTH_SHORT).show();

            } else {
                flag = true;
                try {
                    // Replaces the record held by the Model singleton, so every setter below fills
                    // a fresh object.
                    Model.getInstance().currentDownloadParams = new DownloadParams();

                    Model.getInstance().currentDownloadParams.setThumbnail(thumbLink);
                    Model.getInstance().currentDownloadParams.setTitle(title);
                    Model.getInstance().currentDownloadParams.setSiteURL(siteURL);

                    Date dNow = Calendar.getInstance().getTime();
                    // hh is the 12-hour clock: 3:07:09 PM formats as "03_07_09".
                    SimpleDateFormat ft = new SimpleDateFormat("hh_mm_ss");
                    String currentDate = ft.format(dNow);

                    Model.getInstance().currentDownloadParams.setFileType("video");

                    
                    if(status.equals("0")) {
                        // Pads each part of the duration, so "1:5" is stored as "01:05".
                        Model.getInstance().currentDownloadParams.setDuration(getDuration(duration));
                        Model.getInstance().currentDownloadParams.setFileQuality("720P");
                        Model.getInstance().currentDownloadParams.setFileExtension("MP4");
                        Model.getInstance().currentDownloadParams.setFileResolution("1280*720");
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
                    Model.getInstance().currentDownloadParams.setFilePath("Twitter " + videoID + "_" + currentDate + ".mp4");
                    // currentID must index directoryPath. An out-of-range value throws into the
                    // catch below and shows the parsing-error toast.
                    Model.getInstance().currentDownloadParams.setDirPath(Environment.getExternalStorageDirectory() + "/Download/" + Model.getInstance().directoryPath[Model.getInstance().currentID] + "/");

                    Model.getInstance().currentDownloadParams.setVideoURL(videoLink);
                    Model.getInstance().currentDownloadParams.setFileSize(videoSize);

                    // The cast needs a HomeActivity. If it fails, the catch resets flag and the
                    // final check still dismisses the progress dialog.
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
     * Splits on ":" and adds one leading zero to each part shorter than two characters: "1:5"
     * becomes "01:05" and "12:3:07" becomes "12:03:07". An empty input gives "0", because split
     * returns a single empty part.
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
     * only updates the size on the existing currentDownloadParams, so that record must be set
     * before this runs, and it opens no dialog.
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


                System.out.println("-----Video Size-----" + AsyncTwitterFull.this.videoSize + "--------------");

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
            // Any other result only logs.
            if (s.equals("success")) {
                Model.getInstance().currentDownloadParams.setFileSize(videoSize);

            } else {

                System.out.println("Data Receiving...");

            }

        }
    }
}
