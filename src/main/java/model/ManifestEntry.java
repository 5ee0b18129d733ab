package model;

/**
 * Common base of the entries the manifest parser builds, one per application or library element.
 */
public abstract class ManifestEntry {
}
