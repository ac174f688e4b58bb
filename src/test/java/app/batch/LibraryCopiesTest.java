/*
 * Unit tests for several helper classes used by the app: caching in ScopedProvider, equality of
 * AuthToken, null checks in BatchRequestBuilder.queue, the default unlock of Mutex, and routing in
 * ProxyConnectionFactory. Each test builds its own objects, and the proxy test starts a local HTTP
 * server on a free port and stops it in finally.
 */
package app.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.concurrent.Mutex;
import app.inject.ScopedProvider;
import auth.AuthToken;
import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.sun.net.httpserver.HttpServer;
import http.ProxyConnectionFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.inject.Provider;
import kotlin.coroutines.Continuation;
import org.junit.Test;

/** The library copies kept in the build (code-notes-6.md). */
public class LibraryCopiesTest {

    @Test
    public void scopedProviderCallsItsDelegateOnceAndIsNotWrappedTwice() {
        // A one-element array lets the lambda count its own calls.
        int[] calls = {0};
        Provider scoped = ScopedProvider.of(() -> "v" + calls[0]++);
        assertEquals("v0", scoped.get());
        // The second get returns the cached "v0" without calling the delegate again.
        assertEquals("v0", scoped.get());
        assertEquals(1, calls[0]);
        // Wrapping a provider that is already scoped returns the same instance.
        assertSame(scoped, ScopedProvider.of(scoped));
        assertThrows(NullPointerException.class, () -> ScopedProvider.of(null));
    }

    @Test
    public void scopedProviderRejectsARecursiveGetWithADifferentResult() {
        Provider[] self = new Provider[1];
        int[] calls = {0};
        self[0] = ScopedProvider.of(() -> {
            // Only the first call recurses; the inner call returns one new Object and the outer
            // call then returns another, different one, which is why IllegalStateException is
            // expected.
            if (calls[0]++ == 0) self[0].get();
            return new Object();
        });
        assertThrows(IllegalStateException.class, () -> self[0].get());

        Provider[] same = new Provider[1];
        int[] n = {0};
        // Here the inner call returns "x" and the outer call returns the same "x", so the
        // recursive get is accepted.
        same[0] = ScopedProvider.of(() -> n[0]++ == 0 ? same[0].get() : "x");
        assertEquals("x", same[0].get());
    }

    @Test
    public void authTokensAreEqualByToken() {
        assertEquals(new AuthToken("a"), new AuthToken("a"));
        assertEquals(new AuthToken("a").hashCode(), new AuthToken("a").hashCode());
        // Two tokens with a null token string are equal, while a null token and "a" are not.
        assertEquals(new AuthToken(null), new AuthToken(null));
        assertNotEquals(new AuthToken("a"), new AuthToken("b"));
        assertNotEquals(new AuthToken("a"), new AuthToken(null));
        // A plain String with the same text is not equal to a token.
        assertNotEquals(new AuthToken("a"), "a");
    }

    @Test
    public void queueRefusesNullsAndKeepsTheQueueUnchanged() throws Exception {
        // MockHttpTransport builds requests without any network use.
        MockHttpTransport transport = new MockHttpTransport();
        BatchRequestBuilder batch = new BatchRequestBuilder(transport, null);
        HttpRequest request = transport.createRequestFactory()
            .buildGetRequest(new GenericUrl("http://localhost/r"));
        BatchCallback callback = new BatchCallback() {
            public void onSuccess(Object t, HttpHeaders h) { }
            public void onFailure(Object e, HttpHeaders h) { }
        };
        // Each call has one null argument, and each one must throw NullPointerException.
        assertThrows(NullPointerException.class, () -> batch.queue(null, String.class, String.class, callback));
        assertThrows(NullPointerException.class, () -> batch.queue(request, null, String.class, callback));
        assertThrows(NullPointerException.class, () -> batch.queue(request, String.class, null, callback));
        assertThrows(NullPointerException.class, () -> batch.queue(request, String.class, String.class, null));
        // Failed calls must not leave a partial entry behind.
        assertTrue(batch.requests.isEmpty());
        // queue returns the builder itself, so calls can be chained.
        assertSame(batch, batch.queue(request, String.class, Integer.class, callback));
        assertEquals(1, batch.requests.size());
        BatchRequestBuilder.BatchEntry entry = (BatchRequestBuilder.BatchEntry) batch.requests.get(0);
        assertSame(request, entry.request);
        assertSame(callback, entry.callback);
        // The fourth queue argument is kept as the entry's error class, here Integer.
        assertSame(Integer.class, entry.errorClass);
    }

    @Test
    public void mutexDefaultUnlockPassesANullOwner() {
        // Records the owner that each unlock call receives.
        List<Object> owners = new ArrayList<>();
        Mutex mutex = new Mutex() {
            public boolean isLocked() { return false; }
            public Object lock(Object obj, Continuation continuation) { return null; }
            public void unlock(Object obj) { owners.add(obj); }
        };
        // Bit 0 set in the flags makes the owner null; with 0 the given "owner" is passed through,
        // which is the order the assertion below expects.
        Mutex.MutexDefaults.unlock(mutex, "owner", 1, null);
        Mutex.MutexDefaults.unlock(mutex, "owner", 0, null);
        assertEquals(java.util.Arrays.asList(null, "owner"), owners);
        // A non-null last argument throws before unlock is called, so the recorded list keeps two
        // entries.
        assertThrows(UnsupportedOperationException.class,
            () -> Mutex.MutexDefaults.unlock(mutex, "owner", 1, new Object()));
        assertEquals(2, owners.size());
    }

    @Test
    public void proxyConnectionFactoryGoesThroughTheProxyOnlyWhenGiven() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI().toString());
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // A direct connection sends only the path, so the server records "/direct".
            fetch(new ProxyConnectionFactory(), new URL("http://127.0.0.1:" + port + "/direct"));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            // The .invalid host never resolves, so this request can only succeed through the
            // proxy, which is the same server; a proxy request carries the full URL, which is what
            // the server records.
            fetch(new ProxyConnectionFactory(proxy), new URL("http://quiz.invalid/proxied"));
        } finally {
            // Stopped in finally, so the port is freed even when a fetch fails.
            server.stop(0);
        }
        assertEquals("/direct", seen.get(0));
        assertEquals("http://quiz.invalid/proxied", seen.get(1));
    }

    private static void fetch(ProxyConnectionFactory factory, URL url) throws Exception {
        // Each fetch must get status 200 and then disconnects, so no connection stays open once
        // the test ends.
        HttpURLConnection connection = factory.openConnection(url);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
