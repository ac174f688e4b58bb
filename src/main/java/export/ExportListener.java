/*
 * Callback for an export or import that runs in the background: it gets the outcome and supplies a
 * Context.
 */
package export;

import android.content.Context;

/** Told when a database export or import has finished. */
public interface ExportListener {

    void onExportFinished(boolean success);

    Context getContext();
}
