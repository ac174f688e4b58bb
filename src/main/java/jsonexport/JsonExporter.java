/*
 * Dumps chosen tables of an SQLite database into one JSON file. Callers add table names with
 * addTable and then call export, which checks that each table exists, reads all of its rows
 * through rows, and hands the collected object to write. rows and write are static, so other code
 * can use them on any cursor or object. The output is one compact line of JSON, written as UTF-8.
 */
package jsonexport;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes tables of a database to dest/dbName.json as
 * {"database": dbName, "tables": {table: [{column: value, ...}, ...]}}.
 */
public class JsonExporter {

    public enum Format { JSON }

    private final SQLiteDatabase db;
    private final String dbName;
    private final File destination;
    /**
     * Tables are exported in the order they were added; a name added twice is read twice, and the
     * second put replaces the first under the same key.
     */
    private final List<String> tables = new ArrayList<>();

    public JsonExporter(SQLiteDatabase db, String dbName, File destination, Format format) {
        this.db = db;
        this.dbName = dbName;
        this.destination = destination;
    }

    public void addTable(String table) {
        tables.add(table);
    }

    // A named table that the database does not hold has no rows to write and is left out.
    public void export() throws IOException, JSONException {
        JSONObject out = new JSONObject();
        for (String table : tables) {
            // The name is passed as a bound argument to the sqlite_master lookup, so an unknown
            // table is skipped here instead of failing in db.query.
            if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{table}) == 0)
                continue;
            // All null arguments select every column and every row, in whatever order SQLite
            // returns them.
            Cursor cursor = db.query(table, null, null, null, null, null, null);
            try {
                out.put(table, rows(cursor));
            } finally {
                // Closed in finally, so the cursor is released even when a row fails to convert.
                cursor.close();
            }
        }
        write(destination, dbName, out);
    }

    /** The cursor's rows as an array of objects keyed by column name; NULL columns are left out. */
    public static JSONArray rows(Cursor cursor) throws JSONException {
        // A table with no rows gives an empty array, so the table still appears in the output.
        JSONArray rows = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL: break;
                    case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                    // Strings, and any other type the cursor reports, are read with getString.
                    default: row.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            rows.put(row);
        }
        return rows;
    }

    public static void write(File destination, String dbName, JSONObject tables) throws IOException, JSONException {
        JSONObject out = new JSONObject();
        out.put("database", dbName);
        out.put("tables", tables);
        // mkdirs creates any missing parent folders and does nothing when they already exist.
        destination.mkdirs();
        // An existing file is overwritten; for example dbName "q1" writes destination/q1.json.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(destination, dbName + ".json")), StandardCharsets.UTF_8)) {
            writer.write(out.toString());
        }
    }
}
