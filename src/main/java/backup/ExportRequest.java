/*
 * Value object that the caller fills and ExportTask reads; its fields are package-private for that
 * reason.
 */
package backup;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The tables of one database to export, each read through its content Uri, and where to write them. */
public class ExportRequest {

    final String dbName;
    final File destination;
    /**
     * Keeps insertion order, so tables are exported in the order they were added. Adding the same
     * name twice replaces its Uri.
     */
    final Map<String, Uri> tables = new LinkedHashMap<>();

    public ExportRequest(String dbName, File destination) {
        this.dbName = dbName;
        this.destination = destination;
    }

    public void addTable(String table, Uri uri) {
        tables.put(table, uri);
    }
}
