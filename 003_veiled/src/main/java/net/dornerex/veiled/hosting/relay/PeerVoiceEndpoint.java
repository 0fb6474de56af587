/*
 * Bridges a local UDP service and a relay voice transport. Datagrams from the service are copied
 * and handed to VoiceDatagrams.trySend, and the callback given to VoiceDatagrams writes outgoing
 * bytes back to the service over the connected socket. A virtual-thread receive loop runs until
 * the shared closed flag is set. A receive failure, a send failure in the callback, or an explicit
 * call all lead to close(), whose teardown runs once.
 */
package net.dornerex.veiled.hosting.relay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornerex.veiled.hosting.protocol.voice.VoiceDatagrams;
import net.dornerex.veiled.hosting.protocol.voice.VoiceGrant;
import net.dornerex.veiled.telemetry.HostingTelemetry;

public final class PeerVoiceEndpoint implements AutoCloseable {
    private final DatagramSocket socket;
    private final VoiceDatagrams transport;
    /**
     * Runs the single receive loop started by the constructor; close() shuts it down.
     */
    private final ExecutorService receiver = Executors.newVirtualThreadPerTaskExecutor();
    private final AtomicBoolean closed = new AtomicBoolean();

    public PeerVoiceEndpoint(
            VoiceGrant grant,
            InetSocketAddress relay,
            InetSocketAddress service) throws IOException {
        // Binds an ephemeral port on the service's own address. Connecting means only datagrams
        // from service are received, and sends need no address.
        socket = new DatagramSocket(new InetSocketAddress(service.getAddress(), 0));
        try {
            socket.connect(service);
            // A failed send to the service closes the whole endpoint instead of reaching the
            // transport.
            transport = new VoiceDatagrams(grant, relay, bytes -> {
                try {
                    socket.send(new DatagramPacket(bytes, bytes.length));
                } catch (IOException failure) {
                    close();
                }
            }, HostingTelemetry.metrics(HostingTelemetry.Component.HOST_VOICE).observer());
        } catch (IOException | RuntimeException failure) {
            // The caller never gets an instance when setup fails, so the socket and executor are
            // released here before the failure is rethrown.
            socket.close();
            receiver.shutdownNow();
            throw failure;
        }
        receiver.execute(() -> {
            // One buffer is reused for every receive, so the payload is copied out before the next
            // receive overwrites it.
            var bytes = new byte[1201];
            try {
                while (!closed.get()) {
                    var packet = new DatagramPacket(bytes, bytes.length);
                    socket.receive(packet);
                    // A 1200-byte datagram fits the 1201-byte buffer but exceeds 1199 and is
                    // dropped. Longer datagrams are truncated to 1201 bytes, so they are dropped
                    // too.
                    if (packet.getLength() <= 1199) {
                        transport.trySend(Arrays.copyOfRange(
                                packet.getData(), packet.getOffset(),
                                packet.getOffset() + packet.getLength()));
                    }
                }
            } catch (IOException ignored) {
            } finally {
                // This also runs when close() elsewhere closes the socket and the blocked receive
                // throws; the flag check makes that second close a no-op.
                close();
            }
        });
    }

    public CompletableFuture<Void> ready() {
        return transport.ready();
    }

    @Override
    public void close() {
        // The compare-and-set makes the first caller do the teardown; later or concurrent calls do
        // nothing.
        if (closed.compareAndSet(false, true)) {
            socket.close();
            transport.close();
            receiver.shutdownNow();
        }
    }

}
