/*
 * Plain holder of four strings (type, file extension, media URL and file size) accessed through
 * getters and setters; each stays null until set.
 */
package com.fenrelor.video.downloader.Util;

public class DownloadAudioSelectParams {
    private String type;
    private String fileExtension;
    private String mediaURL;
    /**
     * The size is kept as text, so the caller does any formatting.
     */
    private String fileSize;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileSize() {
        return fileSize;
    }

}
