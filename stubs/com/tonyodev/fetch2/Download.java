/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

import android.os.Parcelable;

import com.tonyodev.fetch2core.Extras;

import java.util.Map;

/** One download as Fetch reports it. */
public interface Download extends Parcelable {
    int getId();

    String getNamespace();

    String getUrl();

    String getFile();

    int getGroup();

    Priority getPriority();

    Map<String, String> getHeaders();

    long getDownloaded();

    long getTotal();

    Status getStatus();

    Error getError();

    NetworkType getNetworkType();

    /** Percent done, or -1 while the total is not known. */
    int getProgress();

    long getCreated();

    Request getRequest();

    Download copy();

    String getTag();

    EnqueueAction getEnqueueAction();

    long getIdentifier();

    boolean getDownloadOnEnqueue();

    Extras getExtras();
}
