/*
 * Exposes one content URI for the atom_delegate provider path.
 */
package app.atom;

import android.net.Uri;

public abstract class AtomDelegateContract {
    /**
     * Parsed once when the class loads, then shared by callers.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.atom.db_sys/atom_delegate");
}
