/*
 * Runs the client end of a voice association over a UDP socket connected to the relay, with one
 * virtual thread sending and one receiving. Every plaintext starts with a type byte: 0 is the
 * client's 33-byte registration, 1 a relay challenge repeating its bytes 1 to 16, 2 the client's
 * answer, 3 the relay's readiness signal and 4 a voice frame. trySend queues frames only after
 * ready completes, and the send thread drains the queue, drops frames older than 150 ms and
 * resends the registration every 2 seconds. Either worker ending for any reason calls close.
 */
package net.dornerex.veiled.hosting.protocol.voice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.dornerex.veiled.hosting.transport.TransportObserver;

/** Authenticated client datagram endpoint. */
public final class VoiceDatagrams implements AutoCloseable {
    public enum SendOutcome {
        ACCEPTED,
        QUEUE_FULL,
        NOT_READY,
        CLOSED,
        TOO_LARGE
    }

    /**
     * The send thread waits at most POLL_MS for a frame before it rechecks the keepalive and
     * closed, and ten times that, one second, is the receive timeout.
     */
    private static final int POLL_MS = 100, QUEUE = 64;
    private static final Duration KEEPALIVE = Duration.ofSeconds(2), MAX_AGE = Duration.ofMillis(150);
    private final DatagramSocket socket;
    private final VoiceCipher cipher;
    private final ArrayBlockingQueue<Queued> queue = new ArrayBlockingQueue<>(QUEUE);
    /**
     * Guards queuedPackets and queuedBytes, which mirror the queue's contents for depth reports,
     * and offering, draining and clearing the queue all update them under this lock.
     */
    private final Object queueAccounting = new Object();
    private int queuedPackets, queuedBytes;
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Byte 0 is the registration type, and the remaining 32 random bytes identify this endpoint.
     */
    private final byte[] registration = new byte[33];
    private final Consumer<byte[]> receiver;
    private final TransportObserver observer;

    /**
     * data already carries the type prefix, and at is the System.nanoTime reading at enqueue, used
     * to expire stale frames.
     */
    private record Queued(byte[] data, long at) {}

    public VoiceDatagrams(VoiceGrant grant, InetSocketAddress relay,
                          Consumer<byte[]> receiver) throws IOException {
        this(grant, relay, receiver, TransportObserver.NONE);
    }

    public VoiceDatagrams(VoiceGrant grant, InetSocketAddress relay,
                          Consumer<byte[]> receiver,
                          TransportObserver observer) throws IOException {
        this.receiver = Objects.requireNonNull(receiver);
        this.observer = TransportObserver.isolated(Objects.requireNonNull(observer));
        cipher = new VoiceCipher(grant, false);
        socket = new DatagramSocket();
        try {
            socket.connect(relay);
            // With receive blocking at most one second, the receive loop notices closed even when
            // no traffic arrives.
            socket.setSoTimeout(POLL_MS * 10);
        } catch (IOException | RuntimeException exception) {
            // A failed connect or timeout setting closes the socket before rethrowing, since no
            // worker has started to own it.
            socket.close();
            throw exception;
        }
        new SecureRandom().nextBytes(registration);
        registration[0] = 0;
        workers.execute(this::receive);
        workers.execute(this::send);
    }

    public CompletableFuture<Void> ready() {
        // orTimeout acts on the shared future itself, so ten seconds without readiness completes
        // it exceptionally and trySend reports NOT_READY from then on.
        return ready.orTimeout(10, TimeUnit.SECONDS);
    }

    public SendOutcome trySend(byte[] frame) {
        if (closed.get()) return dropped(SendOutcome.CLOSED, TransportObserver.Drop.CLOSED);
        // One byte is reserved for the type prefix, so a frame may be at most 1199 bytes.
        if (frame.length > VoiceCipher.MAX_PAYLOAD - 1) return dropped(SendOutcome.TOO_LARGE, TransportObserver.Drop.TOO_LARGE);
        if (!ready.isDone() || ready.isCompletedExceptionally()) return dropped(SendOutcome.NOT_READY, TransportObserver.Drop.NOT_READY);
        byte[] data = new byte[frame.length + 1];
        data[0] = 4;
        System.arraycopy(frame, 0, data, 1, frame.length);
        synchronized (queueAccounting) {
            // Checked again under the lock because close sets closed before it clears the queue,
            // so a frame is either counted here and later dropped by close, or refused.
            if (closed.get()) return dropped(SendOutcome.CLOSED, TransportObserver.Drop.CLOSED);
            if (!queue.offer(new Queued(data, System.nanoTime())))
                return dropped(SendOutcome.QUEUE_FULL, TransportObserver.Drop.QUEUE_FULL);
            queuedPackets++;
            queuedBytes += data.length;
            depth();
        }
        return SendOutcome.ACCEPTED;
    }

    private SendOutcome dropped(SendOutcome outcome, TransportObserver.Drop reason) {
        observer.drop(TransportObserver.Direction.OUTBOUND, reason);
        return outcome;
    }

    private void depth() {
        if (observer == TransportObserver.NONE) return;
        observer.queueDepth(TransportObserver.Direction.OUTBOUND, queuedPackets, queuedBytes);
    }

    private void send() {
        long lastRegistration = 0;
        try {
            while (!closed.get()) {
                long now = System.nanoTime();
                if (lastRegistration == 0 || now - lastRegistration >= KEEPALIVE.toNanos()) {
                    packet(registration);
                    lastRegistration = now;
                }
                Queued frame = queue.poll(POLL_MS, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    long age = System.nanoTime() - frame.at();
                    synchronized (queueAccounting) {
                        // close has already zeroed the counters, so decrementing after close would
                        // drive them negative.
                        if (!closed.get()) {
                            queuedPackets--;
                            queuedBytes -= frame.data().length;
                        }
                        depth();
                    }
                    if (age >= 0) observer.queueAge(TransportObserver.Direction.OUTBOUND, age);
                    // A negative age counts as expired, and frames 150 ms or older are dropped
                    // rather than sent late.
                    if (age < 0 || age >= MAX_AGE.toNanos()) {
                        observer.drop(TransportObserver.Direction.OUTBOUND, TransportObserver.Drop.EXPIRED);
                        continue;
                    }
                    packet(frame.data());
                }
            }
        } catch (IOException | InterruptedException exception) {
            // When close caused the exception by closing the socket or interrupting the thread, no
            // failure is reported.
            if (!closed.get()) {
                observer.failed(TransportObserver.Direction.OUTBOUND);
                ready.completeExceptionally(exception);
            }
        } finally {
            close();
        }
    }

    private void receive() {
        // One byte larger than the biggest valid datagram, so an oversized datagram arrives with a
        // length that open rejects instead of being cut to a size that fits.
        byte[] encrypted = new byte[VoiceCipher.MAX_DATAGRAM + 1];
        try {
            while (!closed.get()) {
                DatagramPacket packet = new DatagramPacket(encrypted, encrypted.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                byte[] data;
                try {
                    data = cipher.open(Arrays.copyOfRange(packet.getData(),
                            packet.getOffset(), packet.getOffset() + packet.getLength()));
                } catch (IOException rejected) {
                    observer.drop(TransportObserver.Direction.INBOUND, TransportObserver.Drop.INVALID);
                    continue;
                }
                if (data.length == 33 && data[0] == 1
                        && Arrays.equals(Arrays.copyOfRange(data, 1, 17),
                        Arrays.copyOfRange(registration, 1, 17))) {
                    // The challenge is answered by setting its type byte to 2 and sealing the same
                    // 33 bytes back to the relay.
                    data[0] = 2;
                    packet(data);
                } else if (data.length == 1 && data[0] == 3) {
                    ready.complete(null);
                } else if (data.length > 1 && data[0] == 4 && ready.isDone()) {
                    receiver.accept(Arrays.copyOfRange(data, 1, data.length));
                }
            }
        } catch (IOException | RuntimeException exception) {
            if (!closed.get()) {
                observer.failed(TransportObserver.Direction.INBOUND);
                ready.completeExceptionally(exception);
            }
        } finally {
            close();
        }
    }

    /**
     * Both worker threads call this, and the reported send time is clamped to zero.
     */
    private void packet(byte[] frame) throws IOException {
        byte[] encrypted = cipher.seal(frame);
        long started = System.nanoTime();
        socket.send(new DatagramPacket(encrypted, encrypted.length));
        observer.written(TransportObserver.Direction.OUTBOUND, encrypted.length, Math.max(0, System.nanoTime() - started));
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent, so both workers' finally blocks and outside
        // callers can all call it.
        if (!closed.compareAndSet(false, true)) return;
        // Closing the socket first unblocks a pending receive.
        socket.close();
        synchronized (queueAccounting) {
            // One CLOSED drop is reported for each frame still counted in the queue.
            for (int i = 0; i < queuedPackets; i++) observer.drop(TransportObserver.Direction.OUTBOUND, TransportObserver.Drop.CLOSED);
            queue.clear();
            queuedPackets = queuedBytes = 0;
            depth();
        }
        ready.completeExceptionally(new SocketException("Voice transport closed"));
        // Interrupts the send thread out of its poll.
        workers.shutdownNow();
    }
}
