/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2;

/** Named by Download.getEnqueueAction; no value of it is used. */
public enum EnqueueAction {
}
