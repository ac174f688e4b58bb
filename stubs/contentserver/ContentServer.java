/*
 * Stand-in for the app's content server (the URL of LicenseManager.getServerUrl()): a small HTTP
 * server on 127.0.0.1 built on the JDK's com.sun.net.httpserver. It answers the form POSTs that
 * app.quiz.data.PostRequests sends, by field "a": "e" the catalogue, "m" the subjects of contest
 * "c", "d" the questions "b" of contest "c" in the order asked, "f" the questions of contest "c"
 * whose text contains "q", "w" keeps the answer "r" (1-based) to question "n". Its data are the
 * plain files in data/ (catalogo.json and one <contest id>.json each); the "d" and "f" replies
 * are encrypted with the app's own quiz.AesCipher. Stored answers live in memory and come back as
 * the per-option counts C1..Cn of each question.
 * It is also the host of the question images, started with the first server of the process:
 * over HTTPS on a second, free port of 127.0.0.1, a GET of /img/<file> returns data/img/<file>,
 * and a question's "immagine" (a file name in its data) is sent as
 * https://127.0.0.1:<that port>/img/<file>. Its certificate (data/server.p12) is self-signed for
 * 127.0.0.1 and made trusted in the process where the stand-in runs (the default socket factory
 * of HttpsURLConnection), standing in for an image host that a device trusts.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import quiz.AesCipher;

public class ContentServer {

    private static final Pattern QUOTED_ID = Pattern.compile("\"([^\"]+)\"");

    /** One contest's data: its subjects, its questions by id (file order) and its option count. */
    private static class Contest {
        JSONArray materie;
        Map<String, String> subjectNames = new HashMap<>();
        Map<String, JSONObject> domande = new LinkedHashMap<>();
        int alternative;
    }

    // The image host: one per process, as the app keeps the image URLs it has seen for the life of
    // the process (QuizRepository's list), so they stay valid when the server is started again.
    private static HttpsServer https;
    private static File imageDir;
    private final HttpServer http;
    private final JSONArray catalogue;
    private final Map<String, Contest> contests = new HashMap<>();
    // "<contest>/<question>" -> how many times each option was sent with a=w
    private final Map<String, int[]> answers = new HashMap<>();

    private ContentServer(File dataDir, int port) throws IOException, JSONException {
        catalogue = new JSONArray(read(new File(dataDir, "catalogo.json")));
        for (int g = 0; g < catalogue.length(); g++) {
            JSONArray list = catalogue.getJSONObject(g).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                String id = list.getJSONObject(i).getString("id");
                JSONObject data = new JSONObject(read(new File(dataDir, id + ".json")));
                Contest contest = new Contest();
                contest.alternative = list.getJSONObject(i).getInt("alternative");
                contest.materie = data.getJSONArray("materie");
                for (int m = 0; m < contest.materie.length(); m++)
                    contest.subjectNames.put(contest.materie.getJSONObject(m).getString("ID"),
                            contest.materie.getJSONObject(m).getString("nome"));
                JSONArray domande = data.getJSONArray("domande");
                for (int d = 0; d < domande.length(); d++)
                    contest.domande.put(domande.getJSONObject(d).getString("ID"), domande.getJSONObject(d));
                contests.put(id, contest);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the image host on a free port of 127.0.0.1 and makes its certificate trusted. */
    private static void startImageHost(File dataDir) throws IOException, GeneralSecurityException {
        imageDir = new File(dataDir, "img");
        // the JDK's own providers: under Robolectric Conscrypt may come first
        char[] password = "contentserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The JDK's TLS reads its curves once per process from the first provider that has them;
        // Conscrypt, which Robolectric puts first, fails on some, so they are read without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null)
            Security.removeProvider("Conscrypt");
        tls.createSSLEngine();
        if (conscrypt != null)
            Security.insertProviderAt(conscrypt, 1);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/img/", ContentServer::image);
        https.start();
    }

    /** Starts the server on 127.0.0.1, and the image host once; port 0 takes a free one. */
    public static ContentServer start(File dataDir, int port) throws IOException {
        try {
            ContentServer server = new ContentServer(dataDir, port);
            server.http.start();
            if (https == null)
                startImageHost(dataDir);
            return server;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException("dati non validi in " + dataDir, e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Usage: ContentServer [port (8080)] [data folder (stubs/contentserver/data)] */
    public static void main(String[] args) throws Exception {
        // A plain JVM lacks AesCipher's ZeroBytePadding; BouncyCastle (which Robolectric brings
        // and registers in its tests) has it.
        if (Security.getProvider("BC") == null)
            Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                    .getDeclaredConstructor().newInstance());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/contentserver/data");
        ContentServer server = start(dataDir, port);
        System.out.println("Server dei contenuti su " + server.getUrl()
                + " (app: -Dquiz.server.url=" + server.getUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!exchange.getRequestMethod().equals("POST"))
                throw new IllegalArgumentException("solo POST");
            reply = answer(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (NoSuchElementException e) {
            status = 404;
            reply = e.getMessage();
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = e.getMessage();
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /img/<file>: the image from data/img, 404 when there is none. */
    private static void image(HttpExchange exchange) throws IOException {
        File file = new File(imageDir, exchange.getRequestURI().getPath().substring("/img/".length()));
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The reply body to one request, by its action "a". */
    String answer(Map<String, String> form) throws Exception {
        String action = form.getOrDefault("a", "");
        if (action.equals("e"))
            return ascii(catalogue.toString());
        String contestId = form.getOrDefault("c", "");
        Contest contest = contests.get(contestId);
        if (contest == null)
            throw new NoSuchElementException("concorso sconosciuto: " + contestId);
        JSONArray found = new JSONArray();
        switch (action) {
            case "m":
                return ascii(contest.materie.toString());
            case "d":
                Matcher ids = QUOTED_ID.matcher(form.getOrDefault("b", ""));
                while (ids.find()) {
                    JSONObject q = contest.domande.get(ids.group(1));
                    if (q != null)
                        found.put(question(contestId, contest, q));
                }
                return new AesCipher().encrypt(ascii(found.toString()));
            case "f":
                String word = form.getOrDefault("q", "").toLowerCase(Locale.ITALY);
                for (JSONObject q : contest.domande.values())
                    if (!word.isEmpty() && q.getString("Domanda").toLowerCase(Locale.ITALY).contains(word))
                        found.put(question(contestId, contest, q));
                return new AesCipher().encrypt(ascii(found.toString()));
            case "w":
                String questionId = form.getOrDefault("n", "");
                int choice = Integer.parseInt(form.getOrDefault("r", ""));
                boolean ok = contest.domande.containsKey(questionId) && choice >= 1 && choice <= contest.alternative;
                if (ok) {
                    synchronized (answers) {
                        answers.computeIfAbsent(contestId + "/" + questionId, k -> new int[contest.alternative])[choice - 1]++;
                    }
                }
                return new JSONArray().put(new JSONObject().put("result", ok ? "ok" : "errore")).toString();
            default:
                throw new IllegalArgumentException("azione sconosciuta: " + action);
        }
    }

    /** A question as the app reads it: ID, Domanda, R1..Rn, C, C1..Cn, immagine, branoA, materia. */
    private JSONObject question(String contestId, Contest contest, JSONObject q) throws JSONException {
        JSONObject item = new JSONObject();
        String id = q.getString("ID");
        item.put("ID", id);
        item.put("Domanda", q.getString("Domanda"));
        JSONArray options = q.getJSONArray("R");
        int[] counts;
        synchronized (answers) {
            counts = answers.getOrDefault(contestId + "/" + id, new int[contest.alternative]).clone();
        }
        for (int i = 0; i < options.length(); i++) {
            item.put("R" + (i + 1), options.getString(i));
            item.put("C" + (i + 1), i < counts.length ? counts[i] : 0);
        }
        item.put("C", q.getInt("C"));
        String image = q.optString("immagine", "");
        item.put("immagine", image.isEmpty() ? "" : "https://127.0.0.1:" + https.getAddress().getPort() + "/img/" + image);
        item.put("branoA", q.optString("branoA", ""));
        item.put("materia", contest.subjectNames.getOrDefault(id.substring(0, 3), ""));
        return item;
    }

    /** Writes every non-ASCII character as a JSON \\u escape, so the bytes do not depend on a charset. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char ch : json.toCharArray()) {
            if (ch < 0x80)
                out.append(ch);
            else
                out.append(String.format("\\u%04x", (int) ch));
        }
        return out.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
