/*
 * Keeps a framed TCP control connection to a relay. A writer thread drains a bounded queue, a
 * reader thread dispatches incoming frames, and a heartbeat is queued every 10 seconds. Each
 * request exchange gets a fresh request ID, and its response must match the request's operation,
 * ledger epoch and operation ID; late replies to timed-out exchanges are recognised through the
 * retired map. Mutations run under the instance lock and keep at most one unresolved mutation,
 * which only an identical call may retry; a refresh_required rejection advances the ledger epoch
 * by one and retries once. A read or write failure, a queue overflow or a failed heartbeat closes
 * everything, and the reader then runs the stopped callback.
 */
package net.dornerex.veiled.hosting.relay;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.IOWriter;
import net.dornerex.veiled.hosting.protocol.relay.RelayControlProtocol;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.relay.RelayRejectedException;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.hosting.transport.TcpClient;

public final class RelayControl implements AutoCloseable {
    /**
     * Keeps the request so the reader can check the response against it. The reader completes the
     * future.
     */
    private record Pending(
        RelayControlProtocol.Request request,
        CompletableFuture<RelayControlProtocol.Response> result) {
    }

    private final Socket socket;
    /**
     * Keyed by the per-exchange request ID, not by the operation ID, so retransmissions of one
     * operation have separate entries.
     */
    private final ConcurrentMap<UUID, Pending> replies = new ConcurrentHashMap<>();

    /**
     * Identity of an exchange that stopped waiting without a reply, so that a late reply to it can
     * be matched and dropped.
     */
    private record Retired(UUID operationId, int operation, long epoch) {
    }

    /**
     * Health of relay mutation recovery. Once FAILED, further mutations on this
     * connection are refused.
     */
    public enum OperationHealth {
        HEALTHY,
        REFRESH_REQUIRED,
        REFRESHING,
        /**
         * Nothing resets it: requestAndApply checks it before any mutation, so refresh cannot run
         * again. Lookups are not affected.
         */
        FAILED
    }

    /**
     * Written under the instance lock but volatile so the accessor can read it from other threads.
     */
    private volatile OperationHealth operationHealth = OperationHealth.HEALTHY;

    /**
     * Starts at zero and changes only in refresh, always under the instance lock.
     */
    private long ledgerEpoch;
    /**
     * A mutation that was sent but whose outcome was not applied. While it is set, only a call
     * with the same operation ID, kind and body may proceed, and that call reuses its stored
     * epoch.
     */
    private Mutation unresolved;

    public OperationHealth operationHealth() {
        return operationHealth;
    }

    private record Mutation(
            long epoch,
            UUID operationId,
            int kind,
            byte[] body) {
        private Mutation {
            // Copied so that later changes to the caller's array cannot change what is compared or
            // retransmitted.
            body = body.clone();
        }
    }

    @FunctionalInterface
    interface ApplyResult<T> {
        T apply(RelayFrame frame) throws IOException;
    }

    /**
     * Insertion order lets eviction remove the oldest entry. The map is locked on itself because
     * the reader thread and the requesting threads both use it.
     */
    private final Map<UUID, Retired> retired = new LinkedHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds at most 32 frames; when it is full, send closes the connection instead of blocking.
     */
    private final ArrayBlockingQueue<RelayFrame> outgoing = new ArrayBlockingQueue<>(32);
    private final ExecutorService writer = Executors.newVirtualThreadPerTaskExecutor();
    private final ExecutorService reader = Executors.newVirtualThreadPerTaskExecutor();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform().daemon().name("Veiled-Relay-Heartbeat").factory());

    public RelayControl(String host, int port, Consumer<RelayFrame> events, Runnable stopped)
        throws IOException {
        // Uses plain TCP with a fresh resource owner.
        this(host, port, false, new OwnedResources(), events, stopped);
    }

    public RelayControl(String host, int port, boolean tls, OwnedResources resources,
                        Consumer<RelayFrame> events, Runnable stopped)
        throws IOException {
        socket = TcpClient.connect(host, port, tls, resources);
        // The reader gets a SocketTimeoutException if nothing arrives for 30 seconds, which ends
        // its loop and closes the connection.
        socket.setSoTimeout(30_000);
        writer.execute(() -> {
            try {
                while (!closed.get()) {
                    // The one-second poll lets the loop see the closed flag even when no frames
                    // are queued.
                    var frame = outgoing.poll(1, TimeUnit.SECONDS);
                    if (frame != null) {
                        HostingProtocol.writeFrame(socket.getOutputStream(), frame.kind(), frame.body());
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                close();
            }
        });
        reader.execute(() -> {
            try {
                while (!closed.get()) {
                    var frame = HostingProtocol.readFrame(socket.getInputStream());
                    if (frame.kind() == RelayMessages.HEARTBEAT) {
                        continue;
                    }
                    // Host-open frames go to the events consumer on the reader thread; any frame
                    // other than a heartbeat or host-open is decoded as a control response.
                    if (frame.kind() == RelayMessages.OPEN_HOST) {
                        events.accept(frame);
                        continue;
                    }
                    var response = RelayControlProtocol.decodeResponse(frame);
                    var pending = replies.get(response.requestId());
                    if (pending == null) {
                        Retired previous;
                        synchronized (retired) {
                            previous = retired.remove(response.requestId());
                        }
                        // The retired entry is removed on first use, so a second late reply for
                        // the same request ID also fails. An unknown ID, or any field that
                        // differs, ends the connection.
                        if (previous == null || previous.operation() != response.operation()
                            || previous.epoch() != response.ledgerEpoch()
                            || !previous.operationId().equals(response.operationId())) {
                            throw new IOException("Unexpected relay response");
                        }
                        // A late reply to a request that timed out locally is discarded.
                        continue;
                    }
                    if (pending.request().operation() != response.operation()
                        || pending.request().ledgerEpoch() != response.ledgerEpoch()
                        || !pending.request().operationId().equals(response.operationId())) {
                        throw new IOException("Relay response mismatch");
                    }
                    // Wakes the thread waiting in exchange.
                    pending.result().complete(response);
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                // Any end of the loop reaches this point: a close elsewhere, a read timeout, a
                // protocol error, or an exception from the events consumer. Because the loop runs
                // once, stopped runs once.
                close();
                stopped.run();
            }
        });
        // The first heartbeat is sent 10 seconds after connecting, then every 10 seconds.
        heartbeat.scheduleAtFixedRate(() -> {
            try {
                // Keeps the control connection alive; a failed send closes it.
                send(RelayMessages.HEARTBEAT, o -> {
                });
            } catch (IOException failure) {
                close();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public void send(int kind, IOWriter body)
        throws IOException {
        // The body is encoded on the caller's thread, so the frame bytes are fixed before it
        // enters the queue.
        var encoded = HostingProtocol.encode(body);
        if (closed.get()) {
            throw new SocketException("Relay control closed");
        }
        // All outgoing frames go through one bounded queue drained by the writer thread.
        if (!outgoing.offer(new RelayFrame(kind, encoded))) {
            // The writer cannot keep up, so the connection is dropped and the caller gets an
            // IOException.
            close();
            throw new IOException("Relay control queue limit");
        }
    }

    /**
     * A new random operation ID on each call means this overload is refused while a mutation is
     * unresolved; a retry needs the same ID through the overload that takes one.
     */
    public synchronized RelayFrame request(int kind, int response, IOWriter body)
        throws IOException, InterruptedException {
        return request(UUID.randomUUID(), kind, response, body);
    }

    public synchronized RelayFrame request(UUID operationId, int kind, int response, IOWriter body)
        throws IOException, InterruptedException {
        return requestAndApply(operationId, kind, response, body, frame -> frame);
    }

    /**
     * Synchronized so that mutations, the unresolved slot and the ledger epoch change one call at
     * a time.
     */
    synchronized <T> T requestAndApply(
        UUID operationId, int kind, int response, IOWriter body, ApplyResult<T> apply)
        throws IOException, InterruptedException {
        // The expected response kind must equal the protocol's mapping. The refresh kind is kept
        // for the internal refresh step.
        if (response != RelayControlProtocol.responseKind(kind)
            || kind == RelayMessages.REFRESH_CONTROL) {
            throw new IllegalArgumentException("Unexpected response kind");
        }
        var encoded = HostingProtocol.encode(body);
        // A lookup skips the unresolved check, the health check and retrying: it is one exchange,
        // and a timeout reaches the caller as a SocketTimeoutException.
        if (kind == RelayMessages.LOOKUP) {
            return apply.apply(exchange(new Mutation(ledgerEpoch, operationId, kind, encoded)));
        }
        if (unresolved != null && (!unresolved.operationId().equals(operationId)
                || unresolved.kind() != kind || !Arrays.equals(unresolved.body(), encoded))) {
            throw new IOException("Relay mutation outcome unresolved");
        }
        if (operationHealth == OperationHealth.FAILED) {
            throw new IOException("Relay mutation recovery failed");
        }
        var mutation = unresolved == null
            ? new Mutation(ledgerEpoch, operationId, kind, encoded) : unresolved;
        try {
            // Set before sending, so if settle throws because the connection closed, the outcome
            // stays unresolved and only an identical call can continue.
            unresolved = mutation;
            RelayFrame result;
            try {
                result = settle(mutation);
            } catch (RelayRejectedException rejected) {
                // Other rejection codes are rethrown and reach the outer handler, which clears
                // unresolved.
                if (!rejected.code().equals("refresh_required")) {
                    throw rejected;
                }
                // If refresh throws, health is FAILED and unresolved stays null.
                unresolved = null;
                operationHealth = OperationHealth.REFRESH_REQUIRED;
                refresh();
                // Rebuilt so that the retry carries the new epoch.
                unresolved = new Mutation(ledgerEpoch, operationId, kind, encoded);
                result = settle(unresolved);
            }
            try {
                T applied = apply.apply(result);
                // Cleared only after the result is applied. If apply fails, the mutation stays
                // unresolved and health is FAILED.
                unresolved = null;
                return applied;
            } catch (IOException | RuntimeException mismatch) {
                operationHealth = OperationHealth.FAILED;
                throw mismatch;
            }
        } catch (RelayRejectedException rejected) {
            // A rejection is a definite outcome, so nothing remains unresolved.
            unresolved = null;
            throw rejected;
        }
    }

    /**
     * Repeats exchange while the connection is open, after a timeout or an interrupt; each attempt
     * gets a fresh request ID for the same operation. Other failures, and a timeout or interrupt
     * after close, are thrown.
     */
    private RelayFrame settle(Mutation mutation) throws IOException, InterruptedException {
        var interrupted = false;
        try {
            while (true) {
                try {
                    return exchange(mutation);
                } catch (SocketTimeoutException timeout) {
                    if (closed.get()) {
                        throw timeout;
                    }
                } catch (InterruptedException cancelled) {
                    if (closed.get()) {
                        throw cancelled;
                    }
                    // An interrupt does not abandon the operation: the same mutation is
                    // retransmitted and the interrupt status is restored once it settles.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends the refresh kind with an empty body at the current epoch. The reply must hold exactly
     * the next epoch, so epoch 4 accepts only 5. The guard against Long.MAX_VALUE keeps epoch + 1
     * from wrapping.
     */
    private void refresh() throws IOException, InterruptedException {
        operationHealth = OperationHealth.REFRESHING;
        try {
            var refresh = new Mutation(ledgerEpoch, UUID.randomUUID(), RelayMessages.REFRESH_CONTROL, new byte[0]);
            var response = settle(refresh);
            try (var in = response.input()) {
                var current = in.readLong();
                HostingProtocol.end(in);
                if (ledgerEpoch == Long.MAX_VALUE || current != ledgerEpoch + 1) {
                    throw new IOException("Invalid relay ledger epoch");
                }
                ledgerEpoch = current;
            }
            // HEALTHY is restored only after the new epoch is accepted; an I/O or interrupt
            // failure leaves FAILED.
            operationHealth = OperationHealth.HEALTHY;
        } catch (IOException | InterruptedException failure) {
            operationHealth = OperationHealth.FAILED;
            throw failure;
        }
    }

    private RelayFrame exchange(Mutation mutation) throws IOException, InterruptedException {
        // A fresh request ID keeps a late reply to an earlier attempt from completing this one;
        // that reply is matched against retired instead.
        var request = new RelayControlProtocol.Request(UUID.randomUUID(),
                mutation.operationId(), mutation.kind(), mutation.epoch(), mutation.body());
        var pending = new Pending(request, new CompletableFuture<>());
        // Registered before sending so that a fast reply always finds its entry.
        replies.put(request.requestId(), pending);
        try {
            send(RelayMessages.CONTROL_REQUEST, o -> o.write(RelayControlProtocol.encodeRequest(request)));
            // Waits 12 seconds. The relay may still have applied the mutation, hence the message
            // saying the outcome is unknown.
            var result = pending.result().get(12, TimeUnit.SECONDS);
            if (result.rejection() != null) {
                throw new RelayRejectedException(result.rejection(), result.retryAfterMillis(),
                        mutation.operationId());
            }
            return new RelayFrame(result.kind(), result.body());
        } catch (TimeoutException failure) {
            throw new SocketTimeoutException("Relay outcome unknown for operation " + mutation.operationId());
        } catch (ExecutionException failure) {
            // Raised when close fails the pending future.
            throw new IOException("Relay control failed", failure.getCause());
        } finally {
            // With no reply and the connection still open, the request is retired so a late reply
            // is tolerated. Past 64 entries the oldest is evicted, and a late reply for an evicted
            // ID then ends the connection.
            if (!pending.result().isDone() && !closed.get()) {
                synchronized (retired) {
                    retired.put(request.requestId(), new Retired(mutation.operationId(),
                            mutation.kind(), mutation.epoch()));
                    while (retired.size() > 64) {
                        retired.remove(retired.keySet().iterator().next());
                    }
                }
            }
            // Removes the entry only if it is still this exchange's own.
            replies.remove(request.requestId(), pending);
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Fail every request still waiting for a reply.
        replies.values().forEach(pending -> pending.result().completeExceptionally(
                new SocketException("Relay control closed")));
        // Retired entries are cleared too, since no reply can arrive once the socket is closed.
        replies.clear();
        synchronized (retired) {
            retired.clear();
        }
        // Queued frames are dropped rather than flushed.
        outgoing.clear();
        // shutdownNow interrupts the writer's poll. The closed socket ends the reader's blocking
        // read, after which the reader calls stopped.
        reader.shutdownNow();
        writer.shutdownNow();
        heartbeat.shutdownNow();
    }
}
