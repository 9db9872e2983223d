/*
 * Mutable holder of three text fields, three string lists, an audio URL and size, and a flag; it
 * is read and written only through unchecked getters and setters.
 */
package com.fenrelor.video.downloader.Util;

import java.util.ArrayList;

public class DownloadDlgParams {
    private String title;
    private String duration;
    private String siteURL;
    /**
     * The lists start empty rather than null, so callers can add to them at once. Setters swap in
     * the given list reference, and getters return the live list, so changes made through a getter
     * are visible to every holder of this object.
     */
    private ArrayList<String> videoStringArrayList = new ArrayList<>();
    private ArrayList<String> videoQualityStringArrayList = new ArrayList<>();
    private ArrayList<String> videoSizeStringArrayList = new ArrayList<>();
    /**
     * audioURL and audioSize start as null, unlike the lists above.
     */
    private String audioURL;
    private String audioSize;

    /**
     * Defaults to false and is independent of audioURL: setting a URL does not turn it on.
     */
    private boolean hasAudio = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }


    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    public ArrayList<String> getVideoStringArrayList() {
        return videoStringArrayList;
    }

    public void setVideoStringArrayList(ArrayList<String> videoStringArrayList) {
        this.videoStringArrayList = videoStringArrayList;
    }


    public ArrayList<String> getVideoQualityStringArrayList() {
        return videoQualityStringArrayList;
    }

    public void setVideoQualityStringArrayList(ArrayList<String> videoQualityStringArrayList) {
        this.videoQualityStringArrayList = videoQualityStringArrayList;
    }

    public ArrayList<String> getVideoSizeStringArrayList() {
        return videoSizeStringArrayList;
    }

    public void setVideoSizeStringArrayList(ArrayList<String> videoSizeStringArrayList) {
        this.videoSizeStringArrayList = videoSizeStringArrayList;
    }


    public String getAudioURL() {
        return audioURL;
    }

    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(String audioSize) {
        this.audioSize = audioSize;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }
}
