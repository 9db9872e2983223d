/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

public enum Status {
    ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED
}
