/*
 * Adapts the Simple Voice Chat client socket to relay voice datagrams: send() forwards bytes
 * through the transport, and received() queues inbound payloads in an inbox that read() takes
 * from. The first send destination is fixed as the source address stamped on inbound packets, and
 * open and close each take effect once.
 */
package net.dornerex.veiled.client.hosting;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;

import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.hosting.protocol.voice.VoiceDatagrams;
import net.dornerex.veiled.infrastructure.voice.hosting.OwnedUdpPacket;
import net.dornerex.veiled.infrastructure.voice.hosting.VoicePacketInbox;
import net.dornerex.veiled.telemetry.HostingTelemetry;

/** Sends Simple Voice Chat socket packets over the relay voice datagrams. */
public final class RelayClientVoiceSocket implements ClientVoicechatSocket, AutoCloseable {
    private final VoiceDatagrams transport;
    private final VoicePacketInbox inbox = new VoicePacketInbox(HostingTelemetry
            .metrics(HostingTelemetry.Component.VOICE_INBOX).observer());
    /**
     * Stays null until the first send, and until then received() drops incoming datagrams.
     */
    private final AtomicReference<SocketAddress> source = new AtomicReference<>();
    private final AtomicBoolean opened = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Creates a socket over the given datagram transport. */
    public RelayClientVoiceSocket(VoiceDatagrams transport) { this.transport = transport; }

    /** Queues a received datagram payload for the voice client, once a destination is known. */
    public void received(byte[] bytes) {
        var from = source.get();
        if (from != null && !closed.get()) inbox.offer(new OwnedUdpPacket(bytes, from));
    }

    @Override public void open() throws Exception {
        // Opening succeeds only once; a second open, or an open after close, throws.
        if (closed.get() || !opened.compareAndSet(false, true)) throw new SocketException("Voice socket cannot reopen");
    }

    @Override public void send(byte[] bytes, SocketAddress destination) throws Exception {
        if (!opened.get() || closed.get()) throw new SocketException("Voice socket closed");
        // The first send records its destination, and a later send to a different address throws.
        source.compareAndSet(null, destination);
        if (!destination.equals(source.get())) throw new SocketException("Voice destination changed during a session");
        transport.trySend(bytes);
    }

    @Override public RawUdpPacket read() throws Exception { return inbox.take(); }
    @Override public boolean isClosed() { return closed.get(); }
    /**
     * compareAndSet makes the inbox close once, however many times close() is called.
     */
    @Override public void close() { if (closed.compareAndSet(false, true)) inbox.close(); }
}
