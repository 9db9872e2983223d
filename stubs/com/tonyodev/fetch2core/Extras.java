/*
 * Stand-in for the fetch2 download manager, which no registry here serves: only what this project
 * calls, written from its callers.
 */
package com.tonyodev.fetch2core;

/** Named by Download.getExtras; this stand-in keeps no extras. */
public class Extras {
}
