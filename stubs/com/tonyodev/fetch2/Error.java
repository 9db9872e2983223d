/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

public enum Error {
    /** A request with the same id is already known and has not failed. */
    REQUEST_ALREADY_EXIST,
    /** The server answered with a status outside 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection or the file could not be read or written. */
    UNKNOWN_IO_ERROR
}
