// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker; it records nothing.
 */
public class Tracker {
}
