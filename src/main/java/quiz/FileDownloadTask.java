/*
 * Downloads a set of URLs on a background thread into the app's cache directory, repeating each
 * URL's path beneath it. Subclasses must set context before execute(), since downloadFiles reads
 * the cache directory from it. They override onDownloadProgress and onDownloadComplete to receive
 * a percentage and the total byte count on the UI thread.
 */
package quiz;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class FileDownloadTask extends AsyncTask {

  protected Context context;

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return downloadFiles((URL[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    onDownloadComplete((Long) result);
  }

  @Override
  protected void onProgressUpdate(Object[] progress) {
    onDownloadProgress((Integer[]) progress);
  }

  protected Long downloadFiles(URL... urls) {
    int count = urls.length;
    long totalBytesRead = 0;
    for (int i = 0; i < count; i++) {
      // files already cached with content are skipped
      File cacheDir = context.getCacheDir();
      // The URL's path and query are appended to the cache path; isInsideDir resolves the result
      // canonically, so a target that climbs out with .. is skipped.
      File targetFile = new File(cacheDir + urls[i].getFile());
      if(isInsideDir(cacheDir, targetFile) && (!targetFile.exists() || targetFile.length() == 0))
        totalBytesRead += FileDownloader.downloadFile(urls[i], targetFile);
      // Progress counts files started, not finished: with 4 URLs it reports 0, 25, 50 and 75,
      // never 100.
      publishProgress(new Integer[] {(int) (((float) i / (float) count) * 100.0f)});
      // Cancellation is checked only after each file, so a download already under way always runs
      // to its end.
      if (isCancelled())
        break;
    }
    return totalBytesRead;
  }

  private static boolean isInsideDir(File dir, File file) {
    try {
      // The trailing separator keeps a sibling such as cache2 from passing as inside cache.
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  protected void onDownloadComplete(Long result) {}
  protected void onDownloadProgress(Integer... progress) {}

}
