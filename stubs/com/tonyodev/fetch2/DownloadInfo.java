/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

import android.os.Parcel;

import com.tonyodev.fetch2core.Extras;

import java.util.Map;

/** The plain data of one download, as Fetch hands it to its listeners. */
public class DownloadInfo implements Download {
    Request request;
    Status status = Status.ADDED;
    Error error;
    long downloaded;
    long total = -1;
    long created = System.currentTimeMillis();

    DownloadInfo(Request request) {
        this.request = request;
    }

    @Override
    public int getId() {
        return request.getId();
    }

    @Override
    public String getNamespace() {
        // Always empty here, whereas Fetch gives the namespace of the Fetch instance that made the
        // download.
        return "";
    }

    @Override
    public String getUrl() {
        return request.getUrl();
    }

    @Override
    public String getFile() {
        return request.getFile();
    }

    @Override
    public int getGroup() {
        return 0;
    }

    @Override
    public Priority getPriority() {
        return request.getPriority();
    }

    @Override
    public Map<String, String> getHeaders() {
        return request.getHeaders();
    }

    @Override
    public long getDownloaded() {
        return downloaded;
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Error getError() {
        return error;
    }

    @Override
    public NetworkType getNetworkType() {
        return request.getNetworkType();
    }

    @Override
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public Download copy() {
        DownloadInfo copy = new DownloadInfo(request);
        copy.status = status;
        copy.error = error;
        copy.downloaded = downloaded;
        copy.total = total;
        copy.created = created;
        return copy;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public EnqueueAction getEnqueueAction() {
        return null;
    }

    @Override
    public long getIdentifier() {
        return getId();
    }

    @Override
    public boolean getDownloadOnEnqueue() {
        return true;
    }

    @Override
    public Extras getExtras() {
        // Returns a new, empty Extras on each call, whereas Fetch returns the extras set on the
        // request.
        return new Extras();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Nothing here parcels a download; Gson stores it instead. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
