/*
 * Runs every JsonExporter given to execute on a background thread, then reports one overall
 * outcome to the listener on the main thread.
 */
package jsonexport;

import android.os.AsyncTask;

import export.ExportListener;

/** Runs JsonExporter.export off the main thread and tells the listener the outcome. */
public class JsonExportTask extends AsyncTask<JsonExporter, Void, Boolean> {

    private final ExportListener listener;

    public JsonExportTask(ExportListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(JsonExporter... exporters) {
        // The exporters run in order; the first exception stops the rest, and files that earlier
        // exporters already wrote are left in place.
        try {
            for (JsonExporter exporter : exporters)
                exporter.export();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is only printed; the listener learns nothing beyond false.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the listener may update the UI directly.
        listener.onExportFinished(success);
    }
}
