/*
 * Sets up and tears down the guest side of joining one private room. The target is either a direct
 * address given through direct(), or a relay path built by openRelay. openRelay asks the relay for
 * a grant, checks that the grant is for the expected session, and starts voice datagrams. It then
 * attaches a data stream with the granted ticket and exposes a loopback listener whose accepted
 * socket is piped into that stream. After handOff, bind adopts the game Connection whose remote
 * address equals the endpoint. close is idempotent and releases the connection, the voice socket,
 * every owned resource and both executors.
 */
package net.dornerex.veiled.client.hosting;

import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.admission.SecretToken;
import net.dornerex.veiled.hosting.protocol.admission.TicketPurpose;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.session.AttemptId;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.PeerId;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.hosting.protocol.voice.VoiceDatagrams;
import net.dornerex.veiled.hosting.protocol.voice.VoiceGrant;
import net.dornerex.veiled.hosting.relay.RelayControl;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.hosting.transport.SocketPipe;
import net.dornerex.veiled.hosting.transport.TcpClient;
import net.dornerex.veiled.telemetry.HostingTelemetry;
import net.minecraft.SharedConstants;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/**
 * Guest resources for one private room.
 */
public final class GuestAttempt implements AutoCloseable {
    /**
     * Collects sockets, channels and pipes so a single resources.close() in close() releases all
     * of them, whichever step of openRelay failed.
     */
    private final OwnedResources resources = new OwnedResources();
    private final ExecutorService acceptor = Executors.newVirtualThreadPerTaskExecutor();
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("Veiled-Guest-Deadlines").factory());
    private final AtomicReference<Connection> connection = new AtomicReference<>();
    /**
     * Voice socket currently installed in the voice chat client; incoming relay payloads go to it,
     * and it is swapped on each initialization event.
     */
    private final AtomicReference<RelayClientVoiceSocket> voiceSocket = new AtomicReference<>();
    private final SessionDescriptor expected;
    private final JoinRoute route;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile InetSocketAddress endpoint;
    private VoiceDatagrams voice;
    private volatile boolean handedOff;

    public GuestAttempt(SessionDescriptor expected, JoinRoute route) {
        this.expected = expected;
        this.route = route;
    }

    public SessionDescriptor expected() {
        return expected;
    }

    public JoinRoute route() {
        return route;
    }

    public boolean closed() {
        return closed.get();
    }

    public void direct(InetSocketAddress endpoint) {
        this.endpoint = endpoint;
    }

    public InetSocketAddress endpoint() {
        return endpoint;
    }

    public boolean handedOff() {
        return handedOff;
    }

    public void handOff() {
        if (closed.get()) {
            throw new IllegalStateException("Join cancelled");
        }
        handedOff = true;
    }

    public void openRelay(HostingConfiguration config, JoinCode code) throws Exception {
        // Both callbacks given to the control channel end the whole attempt by calling close().
        var control = resources.own(new RelayControl(config.relayHost(), config.relayControlPort(),
                config.relayTls(), resources, frame -> close(), this::close));
        control.send(RelayMessages.GUEST, out -> HostingProtocol.text(out, "veiled-relay-v4", 128));
        var id = new AttemptId(UUID.randomUUID());
        var response = control.request(RelayMessages.JOIN, RelayMessages.GRANTED, out -> {
            HostingProtocol.text(out, code.value(), JoinCode.LENGTH);
            HostingProtocol.session(out, expected.key());
            HostingProtocol.uuid(out, id.value());
            HostingProtocol.compatibility(out, HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()));
        });
        var in = response.input();
        var key = HostingProtocol.session(in);
        var peer = new PeerId(HostingProtocol.uuid(in));
        var ticket = new SecretToken(HostingProtocol.text(in, 43));
        var grant = VoiceGrant.read(in);
        HostingProtocol.end(in);
        // Rejects the grant unless the returned session key equals the expected one and the voice
        // grant names that same session and the returned peer.
        if (!key.equals(expected.key()) || !grant.session().equals(key) || !grant.peer().equals(peer)) {
            throw new IOException("Relay grant changed target");
        }
        // Incoming voice payloads are forwarded to whichever RelayClientVoiceSocket is installed
        // at that moment; while none is installed they are dropped.
        voice = resources.own(new VoiceDatagrams(grant, new InetSocketAddress(config.relayHost(), config.relayVoicePort()),
                payload -> {
                    var active = voiceSocket.get();
                    if (active != null) {
                        active.received(payload);
                    }
                }, HostingTelemetry.metrics(HostingTelemetry.Component.GUEST_VOICE).observer()));
        var data = TcpClient.connect(config.relayHost(), config.relayDataPort(), config.relayTls(), resources);
        HostingProtocol.writeFrame(data.getOutputStream(), RelayMessages.ATTACH, HostingProtocol.encode(out -> {
            out.writeByte(TicketPurpose.GUEST_GAME_ATTACH.ordinal());
            HostingProtocol.text(out, ticket.wireValue(), 43);
        }));
        var ready = HostingProtocol.readFrame(data.getInputStream());
        // The relay must answer the attach with STREAM_READY and an empty body before the local
        // listener is opened; any other frame kind aborts the join.
        if (ready.kind() != RelayMessages.STREAM_READY) throw new IOException("Relay pairing failed");
        HostingProtocol.end(ready.input());
        var listener = resources.own(new ServerSocket());
        // Port 0 lets the OS pick a free loopback port, and the backlog of 1 admits a single
        // pending game connection.
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        // If the game does not connect within 30000 ms, accept throws SocketTimeoutException, an
        // IOException, which the task below turns into close().
        listener.setSoTimeout(30000);
        // Replaces any direct endpoint with the listener's address, so the game connects here and
        // bind() later matches that connection by this loopback address.
        endpoint = (InetSocketAddress) listener.getLocalSocketAddress();
        acceptor.execute(() -> {
            try {
                Socket minecraft = resources.own(listener.accept());
                // Closes the listener after the first accept so no second local connection can
                // reach the relay stream.
                listener.close();
                SocketPipe pipe = resources.own(new SocketPipe(minecraft, data, this::close, deadlines, acceptor,
                        HostingTelemetry.metrics(HostingTelemetry.Component.GUEST_PIPE)));
                pipe.start();
            } catch (IOException | RuntimeException failure) {
                close();
            }
        });
    }

    /**
     * Synchronized with close(), so a socket cannot be installed while the attempt is being torn
     * down; direct joins and closed attempts leave the event untouched.
     */
    public synchronized void initializing(ClientVoicechatInitializationEvent event) {
        if (route != JoinRoute.RELAY || closed.get()) return;
        if (event.getSocketImplementation() != null) {
            throw new IllegalStateException("Another client voice socket plugin is installed");
        }
        // Closes a socket left from an earlier initialization before installing a fresh wrapper
        // around the same voice datagrams.
        var previous = voiceSocket.getAndSet(null);
        if (previous != null) previous.close();
        var next = new RelayClientVoiceSocket(voice);
        voiceSocket.set(next);
        event.setSocketImplementation(next);
    }

    public void bind(Connection candidate) {
        // Adopts a connection only after handOff, only while open, and only when its remote
        // address equals the endpoint; compareAndSet keeps the first match.
        if (handedOff && !closed.get() && endpoint != null && endpoint.equals(candidate.getRemoteAddress())) {
            connection.compareAndSet(null, candidate);
        }
    }

    public boolean owns(Connection candidate) {
        return connection.get() == candidate;
    }

    public void disconnected(Connection candidate) {
        // Clears the slot only when the candidate is the bound connection, then closes the attempt
        // whatever the candidate was.
        connection.compareAndSet(candidate, null);
        close();
    }

    public boolean bound() {
        return connection.get() != null;
    }

    @Override
    public synchronized void close() {
        // The flag makes teardown run once; later calls, including those from pipe or control
        // callbacks, return at once.
        if (!closed.compareAndSet(false, true)) return;
        var wrapper = voiceSocket.getAndSet(null);
        if (wrapper != null) wrapper.close();
        var active = connection.getAndSet(null);
        if (active != null && active.isConnected()) {
            active.disconnect(Component.translatable("hosting.veiled.stopped"));
        }
        // A cleanup failure is only logged, and the finally block still stops the executors and
        // clears the voice state.
        try {
            resources.close();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.warn("Private join cleanup failed", failure);
        } finally {
            // shutdownNow interrupts any running accept task and scheduled deadline.
            deadlines.shutdownNow();
            acceptor.shutdownNow();
            voiceSocket.set(null);
            voice = null;
        }
    }
}
