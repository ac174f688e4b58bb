/*
 * Adapts one HttpURLConnection to the Google HTTP client's low-level request: headers go straight
 * onto the connection, execute() writes any streaming body and then connects, and the open
 * connection is wrapped in UrlConnectionResponse. The connection is configured in place, so
 * addHeader and setTimeout must be called before execute().
 */
package http;

import com.google.api.client.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

final class UrlConnectionRequest extends LowLevelHttpRequest {

  private final HttpURLConnection connection;

  UrlConnectionRequest(HttpURLConnection connection) {
    this.connection = connection;
    // Redirects are not followed here, so 3xx responses reach the caller unchanged.
    this.connection.setInstanceFollowRedirects(false);
  }

  @Override
  public void addHeader(String name, String value) {
    connection.addRequestProperty(name, value);
  }

  @Override
  public LowLevelHttpResponse execute() throws IOException {
    if (getStreamingContent() != null) {
      String contentType = getContentType();
      if (contentType != null) {
        addHeader("Content-Type", contentType);
      }
      String contentEncoding = getContentEncoding();
      if (contentEncoding != null) {
        addHeader("Content-Encoding", contentEncoding);
      }
      long contentLength = getContentLength();
      if (contentLength >= 0) {
        connection.setRequestProperty("Content-Length", Long.toString(contentLength));
      }
      String requestMethod = connection.getRequestMethod();
      if ("POST".equals(requestMethod) || "PUT".equals(requestMethod)) {
        connection.setDoOutput(true);
        // An unknown length (-1), or one too large for an int, uses chunked mode with the default
        // chunk size; a 500-byte body instead uses fixed-length mode with 500.
        if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
          connection.setChunkedStreamingMode(0);
        } else {
          connection.setFixedLengthStreamingMode((int) contentLength);
        }
        OutputStream out = connection.getOutputStream();
        try {
          getStreamingContent().writeTo(out);
        } catch (Throwable t) {
          try {
            out.close();
          } catch (IOException ignored) {
          }
          throw t;
        }
        out.close();
      } else {
        // Methods other than POST and PUT may carry a body only if it is empty; any other length,
        // including an unknown -1, throws IllegalArgumentException.
        Preconditions.checkArgument(
            contentLength == 0L,
            "%s with non-zero content length is not supported",
            requestMethod);
      }
    }
    try {
      connection.connect();
      return new UrlConnectionResponse(connection);
    } catch (Throwable t) {
      connection.disconnect();
      throw t;
    }
  }

  @Override
  public void setTimeout(int connectTimeout, int readTimeout) {
    connection.setReadTimeout(readTimeout);
    connection.setConnectTimeout(connectTimeout);
  }
}
