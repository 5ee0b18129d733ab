/*
 * Stand-in for the platform's atom provider (content://com.oplus.atom.db_sys/atom_delegate), the
 * system's tracking store that the app's tracking code inserts its events into. It keeps every
 * row it is sent, in order; a run registers it with
 * Robolectric.setupContentProvider(AtomProvider.class, "com.oplus.atom.db_sys").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AtomProvider extends ContentProvider {
    public final List<ContentValues> rows = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"atom_delegate".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown table " + uri);
        }
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
