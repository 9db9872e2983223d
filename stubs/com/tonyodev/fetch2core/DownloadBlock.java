/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2core;

/** A part of a download; this stand-in downloads in one part and reports none. */
public interface DownloadBlock {
}
