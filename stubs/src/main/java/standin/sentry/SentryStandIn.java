// Stand-in for the Sentry ingestion endpoint (outside HTTPS server): stores every envelope it receives and answers 200.
package standin.sentry;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1 with a self-signed certificate (subject alternative name IP:127.0.0.1) that
 * the JDK's keytool makes on first start in the store folder. The folder also gets a trust store
 * holding only that certificate, for the sending process's javax.net.ssl.trustStore.
 * <p>
 * POST /api/{project}/envelope/ with an X-Sentry-Auth header naming a sentry_key is stored as
 * envelopes/{n}.envelope and answered 200 with the envelope's event id; a missing key is 401, any
 * other path 404, any other method 405.
 */
public final class SentryStandIn implements AutoCloseable {
    public static final String PASSWORD = "standin";
    private static final int MAXIMUM_ENVELOPE = 64 * 1024 * 1024;
    private final Path store;
    private final HttpsServer server;
    private final AtomicLong received = new AtomicLong();

    public SentryStandIn(int port, Path store) throws Exception {
        this.store = store.toAbsolutePath().normalize();
        Files.createDirectories(this.store.resolve("envelopes"));
        Path keys = this.store.resolve("sentry-standin.p12");
        if (!Files.exists(keys)) certificate(keys);
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys.toFile())) {
            identity.load(input, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("sentry-standin", identity.getCertificate("sentry-standin"));
        try (var output = new FileOutputStream(trustStore().toFile())) {
            trust.store(output, PASSWORD.toCharArray());
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(identity, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        try (Stream<Path> stored = Files.list(this.store.resolve("envelopes"))) {
            received.set(stored.count());
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Path trustStore() {
        return store.resolve("sentry-standin-trust.p12");
    }

    public List<Path> envelopes() throws IOException {
        try (Stream<Path> stored = Files.list(store.resolve("envelopes"))) {
            return stored.sorted().toList();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SentryStandIn <port> <store folder>");
            System.exit(2);
        }
        var sentry = new SentryStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("sentry stand-in: dsn=https://<key>@127.0.0.1:" + sentry.port() + "/<project number>");
        System.out.println("  client JVM: -Djavax.net.ssl.trustStore=" + sentry.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }

    private static void certificate(Path keys) throws IOException, InterruptedException {
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "sentry-standin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=IP:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Any numeric project number is accepted here, while the real Sentry service answers
            // only for projects that exist.
            if (!exchange.getRequestURI().getPath().matches("/api/[0-9]+/envelope/")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("X-Sentry-Auth");
            // Any alphanumeric sentry_key passes this check, whereas Sentry checks the key against
            // the project's DSN keys; the key is also read only from this header, while Sentry
            // also takes it from a sentry_key query parameter.
            if (auth == null || !auth.matches("Sentry .*\\bsentry_key=[A-Za-z0-9]+.*")) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readNBytes(MAXIMUM_ENVELOPE + 1);
            if (body.length > MAXIMUM_ENVELOPE) {
                exchange.sendResponseHeaders(413, -1);
                return;
            }
            // No rate limit or quota applies, so every authorised envelope up to the size limit is
            // stored and answered 200, whereas Sentry can refuse envelopes with 429.
            long number = received.incrementAndGet();
            Files.write(store.resolve("envelopes").resolve(String.format("%08d.envelope", number)), body);
            byte[] answer = ("{\"id\":\"" + eventId(body) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            System.out.println("sentry: stored envelope " + number + " (" + body.length + " bytes)");
        }
    }

    /** The event_id of the envelope header (its first line), or a fresh one when it has none. */
    private static String eventId(byte[] body) {
        try {
            int end = 0;
            while (end < body.length && body[end] != '\n') end++;
            var header = JsonParser.parseString(new String(body, 0, end, StandardCharsets.UTF_8)).getAsJsonObject();
            if (header.has("event_id")) return header.get("event_id").getAsString().replaceAll("[^0-9a-f]", "");
        } catch (RuntimeException malformed) {
            // An unreadable header still counts as received.
        }
        // An envelope whose header cannot be parsed still gets 200 and a fresh random id here,
        // where Sentry would reject the envelope.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
