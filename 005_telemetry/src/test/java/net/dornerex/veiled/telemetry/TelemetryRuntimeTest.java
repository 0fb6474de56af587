/*
 * Exercises TelemetryRuntime end to end against a local HTTPS server that decodes each Sentry
 * envelope, answers with statuses scripted per message, and keeps what it accepted. The endpoint
 * and its recorded lists are static and shared by all tests; startEndpoint starts them once before
 * any runtime exists, and each test gets its own outbox directory. Tests wait for asynchronous
 * delivery with the polling await helper, and shut each runtime down through close, which takes
 * the fallback path of CloseAttempt.
 */
package net.dornerex.veiled.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.sentry.JsonSerializer;
import io.sentry.SentryEvent;
import io.sentry.SentryItemType;
import io.sentry.SentryOptions;
import io.sentry.protocol.SentryTransaction;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Runs TelemetryRuntime as the mod's TelemetryHub does, against a Sentry-style HTTPS endpoint on
/// 127.0.0.1 named by the policy's DSN.
class TelemetryRuntimeTest {
    /**
     * Sentry's own serializer decodes request bodies into envelopes, events and transactions.
     */
    private static final JsonSerializer WIRE = new JsonSerializer(new SentryOptions());
    /// Statuses the endpoint answers, per event message (the record category); then 200.
    private static final Map<String, Queue<Integer>> script = new ConcurrentHashMap<>();
    /**
     * Only events answered with 200 are kept, so a retried event appears once, after its final
     * success.
     */
    private static final List<SentryEvent> events = new CopyOnWriteArrayList<>();
    private static final List<SentryTransaction> transactions = new CopyOnWriteArrayList<>();
    /**
     * The path and X-Sentry-Auth header of each request, in arrival order.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer endpoint;
    /**
     * Built once the port is known, and shared by the delivery tests.
     */
    private static TelemetryPolicy policy;

    @BeforeAll
    static void startEndpoint(@TempDir Path keys) throws Exception {
        Path store = keys.resolve("endpoint.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "endpoint", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A failed keytool run leaves no keystore, so setup stops here.
        assertEquals(0, keytool.waitFor());
        // The sender uses the JDK default trust, so the JVM is told to trust this certificate.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The same keystore also serves the server side: its key manager presents the certificate,
        // and null trust managers leave the default.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(store.toFile())) { keyStore.load(input, "changeit".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free port, which is read back below for the DSN.
        endpoint = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.setHttpsConfigurator(new HttpsConfigurator(tls));
        endpoint.createContext("/", exchange -> {
            int status = 200;
            try {
                // Recorded before decoding, so requests that cannot be read still show up.
                requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Sentry-Auth"));
                var envelope = WIRE.deserializeEnvelope(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
                for (var item : envelope.getItems()) {
                    // Transactions are kept whatever the status; only events set the status, so an
                    // envelope holding only a transaction gets 200.
                    if (item.getHeader().getType() == SentryItemType.Transaction) transactions.add(item.getTransaction(WIRE));
                    if (item.getHeader().getType() != SentryItemType.Event) continue;
                    SentryEvent event = item.getEvent(WIRE);
                    // The event's formatted message is the record category. The next scripted
                    // status for it is consumed, and a script that is exhausted or absent answers
                    // 200.
                    Integer scripted = script.getOrDefault(event.getMessage().getFormatted(), new ArrayDeque<>()).poll();
                    status = scripted == null ? 200 : scripted;
                    if (status == 200) events.add(event);
                }
            } catch (Exception unreadable) {
                // A body that cannot be decoded gets 500.
                status = 500;
            }
            // A 429 is answered with Retry-After 0, a rate limit with no wait.
            if (status == 429) exchange.getResponseHeaders().add("Retry-After", "0");
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        endpoint.start();
        // The DSN carries the public key "public" and project 1 on the local port; the first test
        // checks that requests go to /api/1/envelope/ with sentry_key=public.
        policy = new TelemetryPolicy("https://public@127.0.0.1:" + endpoint.getAddress().getPort() + "/1",
                "veiled@1.0.0+test", "development", false, TelemetryLimits.defaults());
    }

    @AfterAll
    static void stopEndpoint() {
        endpoint.stop(0);
    }

    @Test
    void incidentIsSpooledRetriedOnTransientStatusesDroppedOnOtherClientErrorsAndProjected(@TempDir Path outbox) {
        // server.failure gets 503, 408 and 429 before a 200, and the photography category gets a
        // single 400.
        script.put("server.failure", new ArrayDeque<>(List.of(503, 408, 429)));
        script.put("server.photography.failure", new ArrayDeque<>(List.of(400)));
        var runtime = new TelemetryRuntime(policy, outbox);
        var trace = TraceLink.root();
        String instance = UUID.randomUUID().toString();
        // Both messages are set only to show that neither reaches the endpoint, since the decoded
        // exceptions carry no value.
        var failure = new RuntimeException("hidden message", new IllegalStateException("hidden cause"));
        runtime.reportFailure("server.failure", CaptureOrigin.HANDLED_FAILURE,
                Map.of("stage", "SERVER_TICK", "server_instance_id", instance), failure, trace);
        runtime.reportFailure("server.photography.failure", CaptureOrigin.HANDLED_FAILURE,
                Map.of("stage", "PHOTO_WRITE"), new IllegalArgumentException(), null);
        long started = System.currentTimeMillis();
        // The operation lasts 9 ms and holds one FAILED span that starts 1 ms in and lasts 5 ms;
        // these numbers give the timestamps checked below.
        var operation = new TelemetryOperation(UUID.randomUUID(), started, "server.publication.operation",
                Map.of("operation_id", UUID.randomUUID().toString()), new TelemetryNumbers(Map.of("map_revision", 7L), Map.of()),
                trace, 9_000_000, OperationOutcome.COMPLETED,
                List.of(new OperationSpan(trace.child(), "MAP_PUBLICATION", 1_000_000, 5_000_000, OperationOutcome.FAILED, TelemetryNumbers.EMPTY)));
        assertTrue(runtime.submit(operation));

        // Waits for the retried event, the transaction, and at least two accepted records.
        await(() -> events.stream().anyMatch(event -> event.getMessage().getFormatted().equals("server.failure"))
                && !transactions.isEmpty() && runtime.status().accepted() >= 2);
        var status = runtime.status();
        assertEquals(1, events.stream().filter(event -> event.getMessage().getFormatted().equals("server.failure")).count());
        // Three records are persisted (two incidents and the operation), and at least three
        // retries come from the three transient statuses of server.failure.
        assertTrue(status.persisted() >= 3 && status.retries() >= 3, status.toString());
        // The 400 was final: no second attempt although the 503 chain took several backoffs.
        assertEquals(1, status.lost(), status.toString());
        // The single scripted 400 was consumed, which shows that category was sent exactly once.
        assertTrue(script.get("server.photography.failure").isEmpty());
        assertFalse(events.stream().anyMatch(event -> event.getMessage().getFormatted().equals("server.photography.failure")));
        assertTrue(requests.getFirst().startsWith("/api/1/envelope/ ") && requests.getFirst().contains("sentry_key=public"));

        SentryEvent event = events.stream().filter(e -> e.getMessage().getFormatted().equals("server.failure")).findFirst().orElseThrow();
        assertEquals("veiled@1.0.0+test", event.getRelease());
        assertEquals("development", event.getEnvironment());
        assertEquals("error", event.getTag("veiled.kind"));
        assertEquals("handled_failure", event.getTag("veiled.capture_origin"));
        assertEquals("SERVER_TICK", event.getTag("veiled.stage"));
        assertEquals("game_server", event.getTag("veiled.component"));
        assertEquals(instance, ((Map<?, ?>) event.getContexts().get("veiled")).get("server_instance_id"));
        assertEquals(trace.spanId(), event.getContexts().getTrace().getSpanId().toString());
        // Groups by the record category and then Sentry's default grouping.
        assertEquals(List.of("server.failure", "{{ default }}"), event.getFingerprints());
        // Innermost cause first, each with its outermost frame first; no message travels.
        var exceptions = event.getExceptions();
        assertEquals(List.of("java.lang.IllegalStateException", "java.lang.RuntimeException"),
                exceptions.stream().map(exception -> exception.getType()).toList());
        // The last exception is the thrown RuntimeException; its null value shows "hidden message"
        // was not sent.
        assertNull(exceptions.getLast().getValue());
        var frames = exceptions.getLast().getStacktrace().getFrames();
        // The last frame is the innermost one, where the exception was created: this test method,
        // with a bare source file name.
        assertEquals("incidentIsSpooledRetriedOnTransientStatusesDroppedOnOtherClientErrorsAndProjected", frames.getLast().getFunction());
        assertEquals("TelemetryRuntimeTest.java", frames.getLast().getFilename());

        SentryTransaction transaction = transactions.getFirst();
        assertEquals("server.publication.operation", transaction.getTransaction());
        // Sentry timestamps are in seconds, so the start is the start in milliseconds divided by
        // 1000.
        assertEquals(started / 1000.0, transaction.getStartTimestamp(), 1e-5);
        assertEquals("completed", transaction.getTag("veiled.outcome"));
        var span = transaction.getSpans().getFirst();
        assertEquals("map_publication", span.getOp());
        assertEquals(io.sentry.SpanStatus.INTERNAL_ERROR, span.getStatus());
        // The span ends at the start plus the 1 ms offset plus the 5 ms duration, which is 0.006 s
        // after the operation start.
        assertEquals(started / 1000.0 + 0.006, span.getTimestamp(), 1e-5);
        close(runtime);
    }

    @Test
    void spoolSurvivesRestart(@TempDir Path outbox) throws Exception {
        var incident = new TelemetryIncident(UUID.randomUUID(), System.currentTimeMillis(), "process.initialization_failed",
                TelemetryIncident.Level.ERROR, IncidentKind.ERROR, CaptureOrigin.TERMINAL_INITIALIZATION_FAILURE,
                Map.of("component", "process"), TelemetryNumbers.EMPTY, List.of(), List.of(), null, null);
        // The endpoint fails every attempt during the first run.
        script.put("process.initialization_failed", new ArrayDeque<>(List.of(503, 503, 503, 503, 503, 503, 503, 503)));
        var first = new TelemetryRuntime(policy, outbox);
        // Blocks for up to 5 s until the runtime reports the incident persisted.
        assertTrue(first.submitPersisted(incident).persisted().get(5, TimeUnit.SECONDS));
        close(first);
        // Sentry event ids are the UUID's 32 hex digits without dashes.
        String id = incident.id().toString().replace("-", "");
        assertFalse(events.stream().anyMatch(event -> event.getEventId().toString().equals(id)));
        // With the script removed, the next run gets 200 for this category.
        script.remove("process.initialization_failed");

        // A new runtime on the same outbox must find and send the spooled incident, then empty its
        // queue.
        var second = new TelemetryRuntime(policy, outbox);
        await(() -> events.stream().anyMatch(event -> event.getEventId().toString().equals(id)));
        await(() -> second.status().pendingItems() == 0);
        close(second);
    }

    @Test
    void ownerQuiescenceDecidesTheDrainAndAnIncompleteOneIsRecorded(@TempDir Path outbox) {
        // With an empty DSN no endpoint is involved; this test covers only the close protocol.
        var runtime = new TelemetryRuntime(new TelemetryPolicy("", "veiled@1.0.0+test", "development", false,
                TelemetryLimits.defaults()), outbox);
        var attempt = new CloseAttempt(ShutdownDeadline.afterMillis(3_000, System::nanoTime));
        assertTrue(attempt.tryBeginOwnerQuiescence());
        // The owner drains the evidence, so the fallback drain must not run as well.
        assertFalse(attempt.claimFallback());
        assertFalse(attempt.tryBeginOwnerQuiescence());
        // INCOMPLETE makes finish record OWNER_QUIESCENCE_INCOMPLETE on the runtime, which is
        // still closed.
        attempt.completeOwnerQuiescence(OwnerQuiescenceOutcome.INCOMPLETE);
        attempt.finish(runtime);
        assertEquals("CLOSED", runtime.status().state());
        assertEquals("OWNER_QUIESCENCE_INCOMPLETE", runtime.status().lastFailure());
        // In a fresh attempt where the fallback comes first, the fallback wins once and then shuts
        // out both a second fallback and an owner.
        var fallback = new CloseAttempt(ShutdownDeadline.afterMillis(3_000, System::nanoTime));
        assertTrue(fallback.claimFallback());
        assertFalse(fallback.claimFallback() || fallback.tryBeginOwnerQuiescence());
    }

    /// Closes the way TelemetryHub.close does when no owner began.
    private static void close(TelemetryRuntime runtime) {
        // With no owner begun, finish does not wait on quiescence and goes straight to closing the
        // runtime within 3 s.
        var attempt = new CloseAttempt(ShutdownDeadline.afterMillis(3_000, System::nanoTime));
        assertTrue(attempt.claimFallback());
        attempt.finish(runtime);
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 30 s; an interruption fails the test.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out");
            try { Thread.sleep(50); } catch (InterruptedException interrupted) { throw new AssertionError(interrupted); }
        }
    }
}
