/*
 * Checks how the download code treats the cache directory under Robolectric. The first test runs a
 * FileDownloadTask over two URLs on a port nobody serves. One names a file that is already cached,
 * and the other climbs out of the cache with "..". It expects a result of 0, the cached bytes
 * unchanged and nothing written beside the cache directory. The second test serves an image over
 * local HTTPS, breaks the connection partway through the body and expects
 * FileDownloader.downloadFile to leave no file at the target.
 */
package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    /**
     * The application context gives the cache directory that both tests write under, and the
     * anonymous task below takes its context from this field.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cachedFileIsKeptAndPathOutsideCacheIsRefused() throws Exception {
        File cached = new File(context.getCacheDir(), "img/q1.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "immagine".getBytes(StandardCharsets.UTF_8));
        // This is where "/../fuori.png" would land if the URL path were joined onto the cache
        // directory.
        File outside = new File(context.getCacheDir().getParentFile(), "fuori.png");

        // nothing listens on port 9: a download attempt would empty or create the target file
        FileDownloadTask task = new FileDownloadTask() {
            @Override
            protected void onPreExecute() {
                // The context is set before super.onPreExecute() because onPreExecute is the first
                // hook execute runs, on the calling thread and ahead of the background work.
                this.context = FileDownloadTaskTest.this.context;
                super.onPreExecute();
            }
        };
        // java.net.URL keeps "/../fuori.png" as written and does not normalise the path.
        URL[] urls = {new URL("https://127.0.0.1:9/img/q1.png"), new URL("https://127.0.0.1:9/../fuori.png")};
        task.execute(urls);

        // get() blocks until the background work ends, so the file checks below see its final
        // effect.
        assertEquals(0L, task.get());
        assertEquals("immagine", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        assertFalse(outside.exists());
    }

    @Test
    public void aDownloadCutShortLeavesNoFileBehind() throws Exception {
        // the content-server stand-in makes its certificate trusted; this host uses it too
        ContentServer.start(new File("stubs/contentserver/data"), 0).stop();
        char[] password = "contentserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/contentserver/data/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // an image host that drops the connection after the first 10 bytes of the image
        HttpsServer host = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.setHttpsConfigurator(new HttpsConfigurator(tls));
        host.createContext("/img/", exchange -> {
            // A length of 0 makes HttpExchange send a chunked body of unknown length, so the
            // client has no Content-Length to compare and learns of the cut only when the stream
            // breaks.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            // Throwing out of the handler ends the exchange without the closing chunk.
            throw new IOException("connessione interrotta");
        });
        host.start();
        File target = new File(context.getCacheDir(), "img/q2.png");
        try {
            // Any exception escaping this call fails the test before the check below runs.
            FileDownloader.downloadFile(new URL("https://127.0.0.1:" + host.getAddress().getPort() + "/img/q2.png"), target);
        } finally {
            // Stopping the host in finally frees the port even when the download throws.
            host.stop(0);
        }
        assertFalse(target.exists());
    }
}
