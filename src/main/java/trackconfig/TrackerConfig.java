package trackconfig;

/**
 * Settings of the tracker; it has no settings of its own yet, so the defaults are all there is.
 */
public final class TrackerConfig {
}
