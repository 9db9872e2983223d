/*
 * Fetches a JSON document from the URL in params[0] and reads from it the progressive streams,
 * title, duration, thumbnail and a referrer link. These go into the Model singleton's shared
 * currentDownloadDlgParams and currentDownloadParams. doInBackground returns the response body, or
 * "fail" for a non-200 response, or "exception" on an I/O error. onPostExecute parses the body and
 * starts one AsyncSize task for each distinct quality. Each AsyncSize reads its stream's
 * Content-Length and records it, and the task that completes the set dismisses the progress dialog
 * and calls HomeActivity.showSelectDialog.
 */
package com.fenrelor.video.downloader.AsyncTask;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.fenrelor.video.downloader.Util.DownloadDlgParams;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.Util.Model;
import com.fenrelor.video.downloader.View.HomeActivity;
import com.syd.oden.circleprogressdialog.core.CircleProgressDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*-----Class for Downloading url data to string-----*/

public class AsyncVimeoFullURL extends AsyncTask<String, String, String> {
    // connection timeout, in milliseconds (waiting to connect)
    int CONNECTION_TIMEOUT = 10000;
    // socket timeout, in milliseconds (waiting for data)
    int READ_TIMEOUT = 15000;

    /**
     * Must be a HomeActivity, because both onPostExecute methods cast it to call showSnackBar or
     * showSelectDialog.
     */
    Context context;

    CircleProgressDialog circleProgressDialog ;

    /**
     * Held as a field so the finally block can disconnect it after any return.
     */
    HttpURLConnection conn;
    URL url = null;

    /**
     * When it is true after parsing, onPostExecute leaves the progress dialog open and the last
     * AsyncSize closes it.
     */
    boolean isPassed = true;
    String isLast = "";

    /**
     * Three lists kept in step, one index per stream: URL, quality label and size text. Sizes
     * start as "" and AsyncSize fills them in.
     */
    ArrayList<String> videoStringList = new ArrayList<>();
    ArrayList<String> qualityStringList = new ArrayList<>();
    ArrayList<String> sizeStringList = new ArrayList<>();

    /**
     * A 1 marks a stream whose size task has reported. onPostExecute reallocates the array to
     * match the stream count.
     */
    int isVideoSize[] = new int[10];

    public AsyncVimeoFullURL(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        circleProgressDialog = new CircleProgressDialog(context);
        circleProgressDialog.setText("URL fetching...");
        circleProgressDialog.setTextColor(Color.WHITE);
        circleProgressDialog.setCancelable(false);
        circleProgressDialog.showDialog();

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            String urlString = params[0];
            url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("GET");

            // 200 represents HTTP OK
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line;

                // Lines are joined without separators. JSON treats newlines between tokens as
                // whitespace, so parsing still works.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            } else {

                // A response other than 200 is only logged here, then falls through the finally
                // block and returns "fail".
                System.out.println("Response : " + conn.getResponseMessage());

            }
        } catch (
                IOException e) {

            // MalformedURLException is an IOException too, so a bad URL also ends as "exception".
            System.out.println("Error Description : " + e.getLocalizedMessage());

            return "exception";
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return "fail";
    }

    @Override
    protected void onPostExecute(String s) {
        isPassed = false;

        // Both marker strings show the connection snackbar; any other string is parsed as the JSON
        // body.
        if (s.equals("fail") || s.equals("exception")) {

            ((HomeActivity)context).showSnackBar("Connection Error!!!");

            System.out.println("Connection Error!!!");
            isPassed = false;
        } else {

            System.out.println("Vimeo Parse API Success");

            try {
                isPassed = true;
                Log.v("AsyncVimeoFullURL", "Vimeo result: " + s);

                // The path request.files.progressive is required. A missing key throws
                // JSONException, which shows the parsing-error toast and closes the progress
                // dialog.
                JSONObject jo = new JSONObject(s);
                JSONArray jaProg
                        = jo.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");

                // Needs at least one progressive entry. With none, getJSONObject(0) throws
                // JSONException and the user sees the parsing-error toast.
                String videoURL = jaProg.getJSONObject(0).getString("url");

                // embed.settings.badge.link is also required, and it is read before either shared
                // record is replaced.
                String referrer = jo.getJSONObject("embed").getJSONObject("settings").getJSONObject("badge").getString("link");

                // Both shared records are replaced before the optional keys are read, so a missing
                // key leaves the new object's default value.
                Model.getInstance().currentDownloadDlgParams = new DownloadDlgParams();
                Model.getInstance().currentDownloadParams = new DownloadParams();

                JSONObject video = jo.getJSONObject("video");
                if(video.has("thumbs")) {
                    Model.getInstance().currentDownloadParams.setThumbnail(video.getJSONObject("thumbs").getString("base"));
                }

                if(video.has("title")) {
                    String titleString = video.getString("title");

                    Model.getInstance().currentDownloadDlgParams.setTitle(titleString);
                    Model.getInstance().currentDownloadParams.setTitle(titleString);
                }

                if(video.has("duration")) {
                    // Duration arrives as a whole number of seconds. It is passed to
                    // getFormatedTime as text: 125 becomes "125".
                    int dur = video.getInt("duration");
                    String durationString = String.valueOf(dur);

                    Model.getInstance().currentDownloadDlgParams.setDuration(Model.getInstance().getFormatedTime(durationString));
                    Model.getInstance().currentDownloadParams.setDuration(Model.getInstance().getFormatedTime(durationString));
                }

                JSONObject progObj;

                for(int i=0; i<jaProg.length(); i++) {
                    progObj = jaProg.getJSONObject(i);

                        // Keeps only the first stream for each quality label. Two "720p" entries
                        // give one, and an "" size placeholder is added at the same index.
                        if (!qualityStringList.contains(progObj.getString("quality"))) {
                            videoStringList.add(progObj.getString("url"));
                            qualityStringList.add(progObj.getString("quality"));

                            sizeStringList.add("");
                        }
                }

                Model.getInstance().currentDownloadDlgParams.setVideoStringArrayList(videoStringList);

                Model.getInstance().currentDownloadDlgParams.setAudioURL("");
                Model.getInstance().currentDownloadDlgParams.setAudioSize("");

                Model.getInstance().currentDownloadParams.setSiteURL(referrer);
                Model.getInstance().currentDownloadDlgParams.setSiteURL(referrer);

                Model.getInstance().currentDownloadDlgParams.setVideoSizeStringArrayList(sizeStringList);
                Model.getInstance().currentDownloadDlgParams.setVideoQualityStringArrayList(qualityStringList);

                // Sized to the count after duplicates are removed, so array index i matches list
                // index i. The read of entry 0 above ensures at least one stream.
                isVideoSize = new int[videoStringList.size()];

                for(int i=0; i<videoStringList.size(); i++) {
                    // Each task gets its list index as a string. With execute() on AsyncTask's
                    // default serial executor, the tasks run one after another.
                    new AsyncSize().execute(String.valueOf(i));
                }

                System.out.println("Current Vimeo Video URL : " + videoURL);

            } catch (JSONException e1) {

                Toast.makeText(context,  "Parsing Error!", Toast.LENGTH_SHORT).show();

                isPassed = false;
            }
        }

        // On success the progress dialog stays up; the last AsyncSize dismisses it.
        if (!isPassed) {
            circleProgressDialog.dismiss();
        }


        super.onPostExecute(s);
    }


    public class AsyncSize extends AsyncTask<String, String, String> {
        /**
         * Index into the outer lists. It is parsed from params[0] in doInBackground and used again
         * in onPostExecute of the same task.
         */
        private int id = -1;
        @Override
        protected String doInBackground(String... params) {
            try {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                id = Integer.valueOf(params[0]);

                URL url = new URL(videoStringList.get(id));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // getContentLength gives -1 when the response has no Content-Length header, and
                // humanReadableByteCount receives that -1.
                int fileLength = connection.getContentLength();
                String file = Model.getInstance().humanReadableByteCount(fileLength, true);
                connection.disconnect();

                return file;

            } catch (MalformedURLException e) {

                // A failed lookup returns "", so the stream still counts as reported.
                return "";
            } catch (IOException e) {

                return "";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // A stream whose size cannot be read still fills its slot, with an empty size, so the
            // select dialog opens once every stream has answered.
            if (!s.equals("fail")) {
                // Written at the stream's own index, so the order in which tasks finish does not
                // matter.
                sizeStringList.set(id, s);
                isVideoSize[id] = 1;

                // With three streams, the first two reports find count 1 and 2 and stop. The third
                // finds 3 and opens the select dialog.
                int count = 0;
                for(int i=0; i<sizeStringList.size(); i++) {
                    if(isVideoSize[i] == 1)
                        count++;
                }

                if(count == sizeStringList.size()) {
                    circleProgressDialog.dismiss();

                    // Sets the lists on currentDownloadDlgParams again, now with the sizes filled
                    // in, and marks the record as having no audio before the select dialog opens.
                    Model.getInstance().currentDownloadDlgParams.setVideoStringArrayList(videoStringList);
                    Model.getInstance().currentDownloadDlgParams.setVideoSizeStringArrayList(sizeStringList);
                    Model.getInstance().currentDownloadDlgParams.setVideoQualityStringArrayList(qualityStringList);

                    Model.getInstance().currentDownloadDlgParams.setAudioURL("");
                    Model.getInstance().currentDownloadDlgParams.setAudioSize("");
                    Model.getInstance().currentDownloadDlgParams.setHasAudio(false);

                    System.out.println("Vimeo Parse API Success");

                    System.out.println("Data Received...");

                    ((HomeActivity)context).showSelectDialog();
                }

            } else {

                System.out.println("Data Receiving...");

            }
        }
    }
}
