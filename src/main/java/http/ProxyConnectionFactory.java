/*
 * Opens connections for the Google HTTP client, going through the fixed proxy when one was given
 * and connecting directly otherwise.
 */
package http;

import com.google.api.client.http.javanet.ConnectionFactory;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class ProxyConnectionFactory implements ConnectionFactory {

  private final Proxy proxy;

  public ProxyConnectionFactory() {
    this(null);
  }

  @Override
  public HttpURLConnection openConnection(URL url) throws IOException {
    // The cast expects an http or https URL; a null proxy uses the no-argument openConnection.
    return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
  }

  public ProxyConnectionFactory(Proxy proxy) {
    this.proxy = proxy;
  }
}
