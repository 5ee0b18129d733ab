/*
 * Holds one shared default tracker configuration, built when the class loads.
 */
package track;

import trackconfig.TrackerConfig;

public final class TrackDefaults {
    public static final TrackerConfig config = new TrackerConfig();
}
