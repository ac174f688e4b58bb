/*
 * Fetches one URL over HTTPS into a local file, creating parent directories first, and returns the
 * number of bytes written. On any failure the exception is logged, the partial file is deleted,
 * and the bytes read before the failure are still returned.
 */
package quiz;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FileDownloader {
  public static Long downloadFile(URL url, File file) {
    long totalBytesRead = 0;
    FileOutputStream fos = null;
    HttpURLConnection urlConnection = null;
    try {
      final int BUFFER_SIZE = 1024;
      File parent = new File(file.getParent());
      parent.mkdirs();
      fos = new FileOutputStream(file);
      // The scheme is forced to https while host, port, path and query are kept; a port of -1
      // means the https default.
      URL httpsUrl = new URL("https", url.getHost(), url.getPort(), url.getFile());
      urlConnection = (HttpURLConnection) httpsUrl.openConnection();
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoOutput(false);
      urlConnection.connect();
      // An error status makes getInputStream throw, which goes to the catch below and deletes the
      // file.
      InputStream inputStream = urlConnection.getInputStream();
      int bytesRead = -1;
      byte[] buffer = new byte[BUFFER_SIZE];
      while ((bytesRead = inputStream.read(buffer)) > 0) {
        fos.write(buffer, 0, bytesRead);
        totalBytesRead += bytesRead;
      }
      fos.close();
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
      // a partial file would count as cached and never be downloaded again
      file.delete();
    } finally {
      // The stream is closed here again so that it is also released on the exception path; a
      // second close after success has no effect.
      try { if (fos != null) fos.close(); } catch (Exception e) { }
      if (urlConnection != null) urlConnection.disconnect();
    }
    return totalBytesRead;
  }
}
