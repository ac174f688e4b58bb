package http;

import com.google.api.client.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import t9.y_2;
import t9.z_2;

final class UrlConnectionRequest extends y_2 {

  private final HttpURLConnection connection;

  UrlConnectionRequest(HttpURLConnection connection) {
    this.connection = connection;
    this.connection.setInstanceFollowRedirects(false);
  }

  @Override
  public void a(String name, String value) {
    connection.addRequestProperty(name, value);
  }

  @Override
  public z_2 b() throws IOException {
    HttpURLConnection connection = this.connection;
    if (f() != null) {
      String contentType = e();
      if (contentType != null) {
        a("Content-Type", contentType);
      }
      String contentEncoding = c();
      if (contentEncoding != null) {
        a("Content-Encoding", contentEncoding);
      }
      long contentLength = d();
      if (contentLength >= 0) {
        connection.setRequestProperty("Content-Length", Long.toString(contentLength));
      }
      String requestMethod = connection.getRequestMethod();
      if ("POST".equals(requestMethod) || "PUT".equals(requestMethod)) {
        connection.setDoOutput(true);
        if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
          connection.setChunkedStreamingMode(0);
        } else {
          connection.setFixedLengthStreamingMode((int) contentLength);
        }
        OutputStream out = connection.getOutputStream();
        try {
          f().writeTo(out);
        } catch (Throwable t) {
          try {
            out.close();
          } catch (IOException ignored) {
          }
          throw t;
        }
        out.close();
      } else {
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
  public void k(int connectTimeout, int readTimeout) {
    connection.setReadTimeout(readTimeout);
    connection.setConnectTimeout(connectTimeout);
  }
}
