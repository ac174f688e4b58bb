/*
 * Sends one HTTPS GET and returns its status code and body as an HttpResponse. execute builds a
 * query string from the params map, appends it to the URL, logs the result, opens an
 * HttpsURLConnection with ten-second timeouts, adds the headers stored by addHeader, and reads the
 * whole body as UTF-8. Headers must be added before execute to be sent, and the stream and
 * connection are released in a finally block.
 */
package app.http;

import app.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final String url;
    /**
     * Keys and values are cast to String when the query is built, so other types throw
     * ClassCastException.
     */
    private final Map params;
    /**
     * A HashMap, so adding the same header key twice keeps only the last value.
     */
    private final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * Keys are appended as given and only values are URL-encoded as UTF-8; a null value gives
     * "key=". Example: q to "a b" and x to null gives "q=a+b&x=", in the map's iteration order,
     * and an empty map gives "".
     */
    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        Iterator it = params.entrySet().iterator();
        if (!it.hasNext()) {
            return "";
        }
        // The first pair is written outside the loop so the query never starts with "&".
        Map.Entry param = (Map.Entry) it.next();

        query.append((String) param.getKey()).append("=").append(param.getValue() != null ? URLEncoder.encode((String) param.getValue(), "UTF-8") : "");

        while (it.hasNext()) {
            param = (Map.Entry) it.next();
            query.append("&").append((String) param.getKey()).append("=").append(param.getValue() != null ? URLEncoder.encode((String) param.getValue(), "UTF-8") : "");
        }

        return query.toString();
    }

    private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
        String query = this.buildQuery(params);
        if (query.isEmpty()) {
            return url;
        } else {
            // Example with query "q=1": "/p" becomes "/p?q=1", "/p?a=1" becomes "/p?a=1&q=1", and
            // "/p?a=1&" becomes "/p?a=1&q=1".
            return url.contains("?") ? url + (url.endsWith("&") ? query : "&" + query) : url + "?" + query;
        }
    }

    private String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder text = new StringBuilder();

        int count;
        // Reads in chunks of up to 8192 chars until read returns -1 at end of stream; closing is
        // left to execute.
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }

        return text.toString();
    }

    public HttpResponse execute() throws IOException {
        String body = null;
        int status = 0;
        InputStream is = null;
        HttpsURLConnection connection = null;

        try {
            String requestUrl = this.appendQuery(this.url, this.params);

            Logger.getLogger().log("GET Request URL: " + requestUrl);
            // The cast to HttpsURLConnection means a plain http URL throws ClassCastException
            // here.
            connection = (HttpsURLConnection) (new URL(requestUrl)).openConnection();
            // Both timeouts are in milliseconds, so 10000 is ten seconds each.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            for (Iterator it = this.headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry header = (Map.Entry) it.next();
                connection.addRequestProperty((String) header.getKey(), (String) header.getValue());
            }

            connection.connect();
            status = connection.getResponseCode();
            is = connection.getInputStream();
            if (is != null) {
                body = this.readStream(is);
            }
        } finally {
            if (is != null) {
                is.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        // body stays null when no stream was returned.
        return new HttpResponse(status, body);
    }

    /**
     * Returns this so calls can be chained before execute.
     */
    public HttpGetRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }
}
