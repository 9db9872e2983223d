/*
 * App-wide shared state in one eagerly created instance reached through getInstance: fetch2 client
 * and listener, list view and adapter, DownloadParams lists and dialogs, plus helpers for query
 * strings, byte counts, durations and the storage root. Every instance field is public and
 * mutable, so any caller can change state that all others see.
 */
package com.fenrelor.video.downloader.Util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.fenrelor.video.downloader.Adapter.DownloadAdapter;
import com.fenrelor.video.downloader.Dialog.DownloadDialog;
import com.fenrelor.video.downloader.Dialog.DownloadSelectDialog;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Model {
    public Fetch fetch;
    public FetchListener fetchListener ;
    public int currentID = 0;
    public DownloadAdapter downloadAdapter;
    public ListView downloadListView;
    public String[] urlList = {
            "https://www.youtube.com/",
            "https://www.dailymotion.com/",
            "https://m.facebook.com/",
            "https://vimeo.com/",
            "https://www.instagram.com/",
            "https://mobile.twitter.com/"
    };

    public String[] directoryPath = {
            "Youtube",
            "DailyMotion",
            "Facebook",
            "Vimeo",
            "Instagram",
            "Twitter"
    };

    public boolean isFacebook = false;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException; entries can only be replaced.
     */
    public  List<String> youtubeAvailableITag = Arrays.asList("160","133", "134", "135", "136", "137", "264", "266","140");


    /**
     * Created during class initialization; the private constructor keeps this the only instance.
     */
    private static final Model ourInstance = new Model();

    public ArrayList<DownloadDlgParams> downloadDlgParamsArrayList = new ArrayList<>();
    public DownloadDlgParams currentDownloadDlgParams = new DownloadDlgParams();
    public DownloadParams currentDownloadParams = new DownloadParams();
    public ArrayList<DownloadParams>downloadParamsArrayList = new ArrayList<>();
    public ArrayList<DownloadParams>downloadVideoParamsArrayList = new ArrayList<>();
    public DownloadSelectDialog downloadSelectDialog = new DownloadSelectDialog();
    public DownloadDialog downloadDialog = new DownloadDialog();
    public DownloadParams currentPlayItem;

    public static Model getInstance() {
        return ourInstance;
    }

    private Model() {
        currentPlayItem = new DownloadParams();
    }


    /**
     * Builds one query fragment without encoding: ("id", "5", true) gives "?id=5", and with false
     * gives "&id=5". The caller passes true only for the first parameter and must encode values
     * itself.
     */
    public String addParams(String key, String value, boolean isFirstParam){
        String result = "";
        // check is it first params
        if (isFirstParam){
            result += "?";
        }else{
            result += "&";
        }

        result += key;
        result += "=";

        result += value;
        return result;
    }

    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp counts whole unit steps. For 1536 with si false, log(1536)/log(1024) is about 1.06,
        // so exp is 1, the prefix is "Ki" and the result is "1.5 KiB". Values below the unit
        // returned early, so charAt(exp-1) never sees exp 0.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // When storage is mounted, uses the first of the app-specific external directories;
            // otherwise falls back to the internal files directory.
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }


    public String getFormatedTime(String second) {
        String time_string = "";
        // second must be a whole-number string, or parseInt throws NumberFormatException. "3725"
        // gives h=1, m=2, s=5, so "01:02:05"; "65" drops the hour, giving "01:05"; "0" gives "".
        int d = Integer.parseInt(second);
        if (d == 0)
            return "";
        int h = d / 3600;
        int m = (d % 3600) / 60;
        int s = (d % 3600) % 60;

        String h_str = String.format("%02d", h);
        String m_str = String.format("%02d", m);
        String s_str = String.format("%02d", s);

        if (h!=0)
            time_string += h_str + ":";

        time_string += m_str +":";
        time_string += s_str;

       return time_string;
    }
}
