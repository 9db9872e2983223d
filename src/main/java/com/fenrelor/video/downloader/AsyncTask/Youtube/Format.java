package com.fenrelor.video.downloader.AsyncTask.Youtube;

/**
 * The format of a YtFile; YtFile only holds, compares and prints it.
 */
public class Format {
}
