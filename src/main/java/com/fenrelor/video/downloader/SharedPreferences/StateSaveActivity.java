/*
 * Stores three separate lists of DownloadParams in SharedPreferences as JSON strings: a general
 * list, a video list and an audio list, each in its own preferences file. Each write method
 * serializes the whole list with the Gson from getGson and replaces the stored string. Each read
 * method parses it back with the same Gson setup, so writes and reads must share that adapter
 * registration. A read before any write returns an empty list.
 */
package com.fenrelor.video.downloader.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.tonyodev.fetch2.Download;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StateSaveActivity {
    /**
     * Each constant serves as both the preferences file name and the key inside that file.
     * Changing a value leaves data saved under the old name unreachable.
     */
    static String DOWNLOADPARAMS        = "DOWNLOADPARAMAS";
    static String DOWNLOADVIDEOPARAMS   = "DOWNLOADVIDEOPARAMAS";
    static String DOWNLOADAUDIOPARAMS   = "DOWNLOADAUDIOPARAMAS";

    /**
     * A null list is rejected with IllegalArgumentException before storage is touched. apply()
     * updates the in-memory preferences at once and writes to disk in the background, so a read
     * right after sees the new list, but a disk failure is never reported.
     */
    public static void writeDownloadParams(Context oContext, ArrayList<DownloadParams> downloadParams){
        if (downloadParams == null) {
            throw new IllegalArgumentException("Object is null");
        }
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADPARAMS, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        Gson gson = getGson();
        String params = gson.toJson(downloadParams);
        spe.putString(DOWNLOADPARAMS, params);
        spe.apply();
    }

    /**
     * An absent key yields the default "[]", which Gson parses into an empty list; an empty stored
     * string also returns an empty list. Any parse failure, such as malformed JSON, is rethrown as
     * IllegalArgumentException and the original exception is dropped.
     */
    public static ArrayList<DownloadParams> readDownloadParams(Context oContext){
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADPARAMS, Context.MODE_PRIVATE);
        String params = sp.getString(DOWNLOADPARAMS, "[]");
        if (params == null) {
            return null;
        }
        try {
            Gson gson = getGson();
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // lose, so Gson builds DownloadParams elements instead of untyped maps.
            Type type = new TypeToken<ArrayList<DownloadParams>>() {}.getType();
            if (params.isEmpty()) return new ArrayList<DownloadParams>();
            ArrayList<DownloadParams> downloadParams = gson.fromJson(params, type);
            return downloadParams;
        } catch (Exception e) {
            throw new IllegalArgumentException("Object stored with key "
                    + DOWNLOADPARAMS + " is instance of other class");
        }
    }

    public static void writeVideoDownloadParams(Context oContext, ArrayList<DownloadParams> downloadParams){
        if (downloadParams == null) {
            throw new IllegalArgumentException("Object is null");
        }
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADVIDEOPARAMS, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        Gson gson = getGson();
        String params = gson.toJson(downloadParams);
        spe.putString(DOWNLOADVIDEOPARAMS, params);
        spe.apply();
    }

    /**
     * Same flow as readDownloadParams against the video file. The difference is that an absent key
     * defaults to an empty string, which the isEmpty check turns into an empty list before Gson
     * runs.
     */
    public static ArrayList<DownloadParams> readVideoDownloadParams(Context oContext){
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADVIDEOPARAMS, Context.MODE_PRIVATE);
        String params = sp.getString(DOWNLOADVIDEOPARAMS, "");
        if (params == null) {
            return null;
        }
        try {
            Gson gson = getGson();
            Type type = new TypeToken<ArrayList<DownloadParams>>() {}.getType();
            if (params.isEmpty()) return new ArrayList<DownloadParams>();
            ArrayList<DownloadParams> downloads = gson.fromJson(params,type);
            return downloads;
        } catch (Exception e) {
            throw new IllegalArgumentException("Object stored with key "
                    + DOWNLOADVIDEOPARAMS + " is instance of other class");
        }
    }


    public static void writeAudioDownloadParams(Context oContext, ArrayList<DownloadParams> downloadParams){
        if (downloadParams == null) {
            throw new IllegalArgumentException("Object is null");
        }
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADAUDIOPARAMS, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        Gson gson = getGson();
        String params = gson.toJson(downloadParams);
        spe.putString(DOWNLOADAUDIOPARAMS, params);
        spe.apply();
    }

    /**
     * Audio counterpart of readVideoDownloadParams: it uses its own file and key, with the same
     * empty-string default and the same error handling.
     */
    public static ArrayList<DownloadParams> readAudioDownloadParams(Context oContext){
        SharedPreferences sp = oContext.getSharedPreferences(DOWNLOADAUDIOPARAMS, Context.MODE_PRIVATE);
        String params = sp.getString(DOWNLOADAUDIOPARAMS, "");
        if (params == null) {
            return null;
        }
        try {
            Gson gson = getGson();
            Type type = new TypeToken<ArrayList<DownloadParams>>() {}.getType();
            if (params.isEmpty()) return new ArrayList<DownloadParams>();
            ArrayList<DownloadParams> downloads = gson.fromJson(params, type);
            return downloads;
        } catch (Exception e) {
            throw new IllegalArgumentException("Object stored with key "
                    + DOWNLOADAUDIOPARAMS + " is instance of other class");
        }
    }


    /**
     * Builds a new Gson on every call and registers InterfaceAdapter for Download. The download
     * field of DownloadParams is declared with that interface type, so the registered adapter
     * handles it.
     */
    public static Gson getGson() {
        return  new GsonBuilder()
                .registerTypeAdapter(Download.class,new InterfaceAdapter<Download>())
                .create();
    }
}
