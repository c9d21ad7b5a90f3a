// A small stand-in for OSMBonusPack's Road (not served by Maven Central), written from the app's
// calls; not the real library.
package org.osmdroid.bonuspack.routing;

/**
 * A route: its length and how long it takes.
 */
public class Road {
    /** Length in kilometres. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
}
