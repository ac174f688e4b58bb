/*
 * Content provider for queries on the app's SQLite database, opened through QuizDatabaseHelper.
 * The Uri's last segment names the table. The caller's projection, selection, arguments and sort
 * order pass straight to SQLiteDatabase.query. Insert, delete and update always throw, and getType
 * reports no MIME type.
 */
package backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.QuizDatabaseHelper;

/** Read-only access to the tables of database.db: content://quiz.example/<table>. */
public class TableProvider extends ContentProvider {

    private QuizDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new QuizDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No GROUP BY or HAVING is applied; a Uri whose last segment is elenco reads the table
        // elenco.
        return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
