/*
 * Runs the export on a background thread and reports to the listener on the main thread. For each
 * request it builds one JSON object keyed by table name, each value being the rows JsonExporter
 * makes from that table's cursor. It then writes the object with JsonExporter.write.
 */
package backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Map;

import export.ExportListener;
import jsonexport.JsonExporter;

/**
 * Reads each requested table through the content resolver and writes them to
 * destination/dbName.json, in the same shape as JsonExporter.
 */
public class ExportTask extends AsyncTask<ExportRequest, Void, Boolean> {

    private final ExportListener listener;
    private final ContentResolver resolver;

    public ExportTask(ExportListener listener) {
        this.listener = listener;
        this.resolver = listener.getContext().getContentResolver();
    }

    @Override
    protected Boolean doInBackground(ExportRequest... requests) {
        try {
            for (ExportRequest request : requests) {
                JSONObject tables = new JSONObject();
                for (Map.Entry<String, Uri> table : request.tables.entrySet()) {
                    Cursor cursor = resolver.query(table.getValue(), null, null, null, null);
                    try {
                        tables.put(table.getKey(), JsonExporter.rows(cursor));
                    } finally {
                        cursor.close();
                    }
                }
                JsonExporter.write(request.destination, request.dbName, tables);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onExportFinished(success);
    }
}
