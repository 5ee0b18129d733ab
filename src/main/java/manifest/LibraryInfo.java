/*
 * Manifest entry for a library element; it adds no fields to ManifestEntry.
 */
package manifest;

import model.ManifestEntry;

public final class LibraryInfo extends ManifestEntry {
}
