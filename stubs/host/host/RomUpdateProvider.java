/*
 * Stand-in for the system's ROM-update provider (content://com.oplus.romupdate.provider.db/update_list),
 * another program of the system that hands apps the remote configs it fetched. A run puts a row in
 * with insert (columns filtername, version, xml; a row with the same filtername is replaced); query
 * returns the asked columns of the rows whose filtername equals the argument of its selection
 * "filtername=?", the only selection it takes. Runs register it with
 * Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RomUpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.oplus.romupdate.provider.db";
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (selection == null || !selection.replace(" ", "").equals("filtername=?")) {
            throw new IllegalArgumentException("unsupported selection: " + selection);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            if (selectionArgs[0].equals(row.getAsString("filtername"))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.removeIf(row -> row.getAsString("filtername").equals(values.getAsString("filtername")));
        rows.add(new ContentValues(values));
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
