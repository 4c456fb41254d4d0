/*
 * Stand-in for the Google Analytics v3 tracker, which no registry serves; DalnoNix.packageVersion only
 * takes it as a parameter.
 */
package com.google.analytics.tracking.android;

/**
 * This stub has no send method, unlike the GA v3 Tracker.
 */
public class Tracker {
}
