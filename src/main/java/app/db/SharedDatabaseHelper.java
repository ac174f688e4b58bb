/*
 * Keeps one SQLiteOpenHelper for a caller-named database file in the app's files directory and
 * returns the same instance until a different name is requested. The file is opened at version 1,
 * and onCreate, onUpgrade and onDowngrade are all empty, so the helper never creates or alters
 * tables; a missing file opens with no tables.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SharedDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static state shared by every caller. getInstance replaces it together with databaseName.
     */
    private static SharedDatabaseHelper instance;
    private static String databaseName;
    private static String filesPath;

    private SharedDatabaseHelper(Context context, String databaseName) {
        super(context, context.getFilesDir() + File.separator + databaseName, null, 1);
        SharedDatabaseHelper.databaseName = databaseName;
        SharedDatabaseHelper.filesPath = context.getFilesDir() + File.separator;
    }

    // Reuses the open helper unless a different database file is requested.
    public static SharedDatabaseHelper getInstance(Context context, String databaseName) {
        // Switching names closes the previous helper first, so database handles obtained from it
        // are closed too.
        if(instance == null || !databaseName.equals(SharedDatabaseHelper.databaseName)) {
            if(instance != null)
                instance.close();

            SharedDatabaseHelper.instance = new SharedDatabaseHelper(context.getApplicationContext(), databaseName);
        }
        return SharedDatabaseHelper.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) { }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) { }

}
