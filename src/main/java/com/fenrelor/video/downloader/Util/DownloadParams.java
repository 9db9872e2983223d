/*
 * Mutable record of one download entry, kept in the lists that StateSaveActivity saves as JSON. It
 * holds identity and position, descriptive text, file locations, progress and time counters,
 * separate completion flags for video and audio, and a fetch2 Download. Gson maps fields by their
 * names, so renaming, removing or retyping a field changes the stored format and can break reading
 * lists saved earlier.
 */
package com.fenrelor.video.downloader.Util;

import android.os.Parcel;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Extras;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadParams {
    /**
     * id is a long kept apart from the int downloadID and audioDownloadID below; nothing here
     * links them.
     */
    private long id;
    /**
     * Nothing here keeps position in step with the entry's place in any list.
     */
    private int position;
    /**
     * Default Download, so getDownload returns an object even before setDownload is called. Every
     * accessor returns zero, false or null, copy() returns null, and writeToParcel writes nothing,
     * so its values carry no meaning. As an anonymous inner class, it also holds a reference to
     * the enclosing DownloadParams.
     */
    private Download download = new Download() {
        @Override
        public int getId() {
            return  0;
        }

        @NotNull
        @Override
        public String getNamespace() {
            return null;
        }

        @NotNull
        @Override
        public String getUrl() {
            return null;
        }

        @NotNull
        @Override
        public String getFile() {
            return null;
        }

        @Override
        public int getGroup() {
            return 0;
        }

        @NotNull
        @Override
        public Priority getPriority() {
            return null;
        }

        @NotNull
        @Override
        public Map<String, String> getHeaders() {
            return null;
        }

        @Override
        public long getDownloaded() {
            return 0;
        }

        @Override
        public long getTotal() {
            return 0;
        }

        @NotNull
        @Override
        public Status getStatus() {
            return null;
        }

        @NotNull
        @Override
        public com.tonyodev.fetch2.Error getError() {
            return null;
        }

        @NotNull
        @Override
        public NetworkType getNetworkType() {
            return null;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public long getCreated() {
            return 0;
        }

        @NotNull
        @Override
        public Request getRequest() {
            return null;
        }

        @NotNull
        @Override
        public Download copy() {
            return null;
        }

        @Nullable
        @Override
        public String getTag() {
            return null;
        }

        @NotNull
        @Override
        public EnqueueAction getEnqueueAction() {
            return null;
        }

        @Override
        public long getIdentifier() {
            return 0;
        }

        @Override
        public boolean getDownloadOnEnqueue() {
            return false;
        }

        @NotNull
        @Override
        public Extras getExtras() {
            return null;
        }

        // Parcelable part of the Download contract; it reports no special contents.
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {

        }
    };
    private String title;
    private String duration;
    /**
     * fileResolution, fileSize, fileType, fileExtension and fileQuality are free text that nothing
     * here parses or validates.
     */
    private String fileResolution;
    private String fileSize;
    private String fileType;
    private String filePath;
    private String siteURL;
    private String thumbnail;
    private String videoURL;
    /**
     * Flags and counters start at false or zero, except isStarting, which starts true. When a
     * stored JSON object lacks one of these keys, Gson keeps the initial value because it builds
     * the object through the implicit no-argument constructor.
     */
    private boolean hasAudio = false;
    /**
     * dirPath and filePath are independent strings; neither is derived from the other here.
     */
    private String dirPath;
    private boolean isSelected = false;
    private boolean isCompleted = false;
    private boolean isStarting = true;
    /**
     * currentBytes, lastModifiedTime and firstSaveTime are plain longs; no unit or range is
     * enforced, and they change only through their setters.
     */
    private long currentBytes = 0;
    private long lastModifiedTime = 0;
    private long firstSaveTime = 0;

    /**
     * Video and audio completion are tracked in separate flags, and isCompleted is a third. No
     * setter updates another flag, so callers must keep the three consistent.
     */
    private boolean isAudioDownloadCompleted = false;

    private boolean isVideoDownloadCompleted = false;

    /**
     * Both download IDs stay at zero until a caller sets them.
     */
    private int downloadID = 0;

    private String fileExtension;
    private String fileQuality;

    /**
     * The audio URL and merge path start as empty strings, not null, so an isEmpty test needs no
     * null check.
     */
    private  String audioFileURL = "";
    private String audioMergeFilePath = "";
    private int audioDownloadID = 0;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileResolution() {
        return fileResolution;
    }

    public void setFileResolution(String fileResolution) {
        this.fileResolution = fileResolution;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    /**
     * The JSON key comes from the field name isSelected, not from these accessor names, because
     * Gson reads fields directly; the same applies to isCompleted and isStarting.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getThumbnail() {
        return thumbnail;
    }
    public String getVideoURL() {
        return videoURL;
    }
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }
    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public boolean isCompleted() {
        return isCompleted;
    }
    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public boolean isStarting() {
        return isStarting;
    }

    public void setStarting(boolean starting) {
        isStarting = starting;
    }
    /**
     * Any value is stored as given, including negative ones, and nothing compares it with
     * fileSize, which is text.
     */
    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }
    public long getCurrentBytes() {
        return currentBytes;
    }
    public long getFirstSaveTime() {
        return firstSaveTime;
    }

    public void setFirstSaveTime(long firstSaveTime) {
        this.firstSaveTime = firstSaveTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public int getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(int downloadID) {
        this.downloadID = downloadID;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileQuality() {
        return fileQuality;
    }

    public void setFileQuality(String fileQuality) {
        this.fileQuality = fileQuality;
    }

    public String getAudioFileURL() {
        return audioFileURL;
    }

    public void setAudioFileURL(String audioFileURL) {
        this.audioFileURL = audioFileURL;
    }

    public String getAudioMergeFilePath() {
        return audioMergeFilePath;
    }

    public void setAudioMergeFilePath(String audioMergeFilePath) {
        this.audioMergeFilePath = audioMergeFilePath;
    }

    public int getAudioDownloadID() {
        return audioDownloadID;
    }

    public void setAudioDownloadID(int audioDownloadID) {
        this.audioDownloadID = audioDownloadID;
    }

    public boolean isAudioDownloadCompleted() {
        return isAudioDownloadCompleted;
    }

    public void setAudioDownloadCompleted(boolean audioDownloadCompleted) {
        isAudioDownloadCompleted = audioDownloadCompleted;
    }

    public boolean isVideoDownloadCompleted() {
        return isVideoDownloadCompleted;
    }

    public void setVideoDownloadCompleted(boolean videoDownloadCompleted) {
        isVideoDownloadCompleted = videoDownloadCompleted;
    }

    /**
     * Returns the default object above until setDownload is called. setDownload accepts null,
     * after which this method returns null.
     */
    public Download getDownload() {
        return download;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

}
