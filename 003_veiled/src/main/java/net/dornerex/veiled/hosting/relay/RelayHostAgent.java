/*
 * Runs the host side of a relay reservation for a hosted Minecraft server. The constructor hooks
 * the reservation's peer-open events and stop signal. activate() then publishes the map and
 * obtains the join code, and only after it succeeds does available() report true. Each relayed
 * peer gets its own Resources holder, built on a virtual thread in open(): a backend socket to the
 * local game port, a peer binding, a voice endpoint and a paired relay data socket joined by a
 * SocketPipe. Map advertisements, code regeneration, lock changes and peer stage reports all share
 * one RelayControl, and requireCurrent() guards each step so replies from an obsolete epoch or
 * stale endpoints are dropped.
 */
package net.dornerex.veiled.hosting.relay;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.PeerStage;
import net.dornerex.veiled.hosting.protocol.admission.SecretToken;
import net.dornerex.veiled.hosting.protocol.admission.TicketPurpose;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.relay.RelayRejectedException;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.PeerId;
import net.dornerex.veiled.hosting.protocol.voice.VoiceGrant;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.hosting.transport.SocketPipe;
import net.dornerex.veiled.hosting.transport.TcpClient;
import net.dornerex.veiled.infrastructure.voice.hosting.HostedVoiceEndpoints;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.hosting.PeerBindingRegistry;
import net.dornerex.veiled.server.hosting.RelayBindings;
import net.dornerex.veiled.server.hosting.RelayEpoch;
import net.dornerex.veiled.telemetry.HostingTelemetry;
import net.minecraft.server.MinecraftServer;

/** Serves relayed peers of a hosted server over a relay reservation. */
public final class RelayHostAgent implements AutoCloseable {
    private final HostedServerContext context;
    private final MinecraftServer server;
    private final HostingConfiguration config;
    private final InetSocketAddress game;
    private final InetSocketAddress service;
    private final InetSocketAddress relayVoice;
    private final RelayControl control;
    private final RelayEpoch epoch;
    private final RelayReservation reservation;
    /**
     * Runs peer opens and advertisement sends, and is handed to each SocketPipe; close() stops it
     * with shutdownNow without waiting.
     */
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Single daemon thread handed to every SocketPipe, so it never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("Veiled-Host-Deadlines").factory());
    /**
     * Live peers keyed by relay peer id; open() adds an entry before any socket is opened, and it
     * is removed when the peer reports CLOSED or the agent closes.
     */
    private final Map<PeerId, Resources> peers = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile JoinCode code;
    /**
     * Turns true only after activate() has received the join code, and false again in close().
     */
    private volatile boolean activated;
    /**
     * Request id of an unfinished regeneration, read and written under regenerate()'s monitor;
     * kept after an I/O failure so the next call resends with the same id.
     */
    private UUID regeneration;
    /**
     * Latest lock state asked for by accepting(); null once the caller that holds updatingLock has
     * taken it.
     */
    private final AtomicReference<Boolean> desiredAccepting = new AtomicReference<>();
    private final AtomicBoolean updatingLock = new AtomicBoolean();
    /**
     * Highest-revision advertisement seen so far; it is not cleared after a send, so a later
     * advertise() call sends whatever is newest.
     */
    private final AtomicReference<HostedMapAdvertisement> pendingMap = new AtomicReference<>();
    private final AtomicBoolean advertising = new AtomicBoolean();
    /**
     * Revision the relay last confirmed; starting at -1 lets the first advertisement with revision
     * 0 or more pass the check in advertise().
     */
    private volatile long advertisedRevision = -1L;
    /**
     * System.nanoTime() deadline set 5 seconds after a failed send; advertise() starts no new send
     * before it.
     */
    private volatile long mapRetry;
    private volatile boolean advertisementFailed;

    public RelayEpoch epoch() {
        return epoch;
    }

    public RelayControl.OperationHealth operationHealth() {
        return control.operationHealth();
    }

    public boolean advertisementFailed() {
        return advertisementFailed;
    }

    public void advertise(HostedMapAdvertisement advertisement) {
        // Drops advertisements the relay already confirmed, e.g. with advertisedRevision 7 a call
        // carrying revision 7 or lower returns at once.
        if (!available() || advertisement.selectionRevision() <= advertisedRevision) {
            return;
        }
        // Keeps the higher revision, so with 9 pending an incoming 8 leaves 9 in place; the value
        // is stored even when no send starts below.
        pendingMap.accumulateAndGet(advertisement,
                (old, next) -> old == null || next.selectionRevision() > old.selectionRevision() ? next : old);
        // At most one send runs at a time and none during the backoff; a skipped call still leaves
        // its advertisement pending for a later call.
        if (System.nanoTime() < mapRetry || !advertising.compareAndSet(false, true)) {
            return;
        }
        workers.execute(() -> {
            try {
                // Read when the worker runs, not when it was queued, so newer advertisements that
                // arrived meanwhile go out in this send.
                HostedMapAdvertisement latest = pendingMap.get();
                control.requestAndApply(UUID.randomUUID(), RelayMessages.UPDATE_ROOM_MAP,
                        RelayMessages.ROOM_MAP_UPDATED, body -> {
                            HostingProtocol.session(body, epoch.remoteSession());
                            body.writeLong(latest.selectionRevision());
                            HostingProtocol.text(body, latest.displayName(), 128);
                            HostingProtocol.text(body, latest.selection().archiveSha256(), 64);
                        }, response -> {
                            try (DataInputStream body = response.input()) {
                                long revision = body.readLong();
                                HostingProtocol.end(body);
                                // Rechecked before recording the revision, so a reply that lands
                                // after close or an epoch change is not applied.
                                requireCurrent();
                                advertisedRevision = revision;
                                advertisementFailed = false;
                            }
                            return null;
                        });
            } catch (IOException | InterruptedException failure) {
                mapRetry = System.nanoTime() + Duration.ofSeconds(5).toNanos();
                advertisementFailed = true;
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                // Released in finally so a failed send does not block every later advertisement.
                advertising.set(false);
            }
        });
    }

    /**
     * Per-peer holder whose fields let open() reach each part it has set up, while resources
     * closes every closeable registered through own() together; ended makes close() effective
     * once, whether it comes from open()'s failure path, state(CLOSED) or the agent's close().
     */
    private final class Resources implements AutoCloseable {
        volatile Socket backend, data;
        volatile AutoCloseable binding;
        volatile PeerVoiceEndpoint voice;
        volatile SocketPipe pipe;
        final OwnedResources resources = new OwnedResources();
        final AtomicBoolean ended = new AtomicBoolean();

        @Override
        public void close() {
            if (ended.compareAndSet(false, true)) {
                try {
                    resources.close();
                } catch (RuntimeException failure) {
                    Veiled.LOGGER.warn("Private peer cleanup failed", failure);
                }
            }
        }
    }

    public RelayHostAgent(HostedServerContext context, MinecraftServer server, HostingConfiguration config,
            InetSocketAddress game, InetSocketAddress service, RelayReservation reservation,
            RelayEpoch epoch) throws IOException, InterruptedException {
        this.epoch = epoch;
        this.context = context;
        this.server = server;
        this.config = config;
        this.game = game;
        this.service = service;
        this.reservation = reservation;
        this.relayVoice = new InetSocketAddress(config.relayHost(), config.relayVoicePort());
        this.control = reservation.control();
        // Handlers go in before the expiry check: if the reservation is already closed, handlers()
        // runs close() at once, the check then sees closed() true, and the constructor throws
        // after a no-op second close().
        reservation.handlers(event -> workers.execute(() -> open(event)), this::close);
        if (!reservation.session().equals(epoch.remoteSession()) || reservation.closed()) {
            close();
            throw new IOException("Relay reservation expired");
        }
    }

    /**
     * Sends the current map with UPDATE_ROOM_MAP and records the confirmed revision, then asks for
     * the room with CREATE and stores the returned join code. requireCurrent() runs before each
     * request and before activated is set, so a change of epoch or endpoints at any step aborts
     * with IOException and leaves the agent inactive.
     */
    public void activate(HostedMapAdvertisement advertisement) throws IOException, InterruptedException {
        requireCurrent();
        RelayFrame updated = control.request(RelayMessages.UPDATE_ROOM_MAP,
                RelayMessages.ROOM_MAP_UPDATED, body -> {
                    HostingProtocol.session(body, epoch.remoteSession());
                    body.writeLong(advertisement.selectionRevision());
                    HostingProtocol.text(body, advertisement.displayName(), 128);
                    HostingProtocol.text(body, advertisement.selection().archiveSha256(), 64);
                });
        try (DataInputStream body = updated.input()) {
            advertisedRevision = body.readLong();
            HostingProtocol.end(body);
        }
        requireCurrent();
        RelayFrame response = control.request(RelayMessages.CREATE, RelayMessages.CREATED,
                body -> HostingProtocol.session(body, epoch.remoteSession()));
        try (DataInputStream body = response.input()) {
            // The CREATED reply must echo this epoch's session.
            if (!HostingProtocol.session(body).equals(epoch.remoteSession())) {
                throw new IOException("Relay session mismatch");
            }
            code = JoinCode.parse(HostingProtocol.text(body, JoinCode.LENGTH));
            HostingProtocol.end(body);
        }
        requireCurrent();
        activated = true;
    }

    /**
     * Throws when the agent is closed, the server's relay binding no longer matches this context
     * and epoch, or the endpoints are not ready; callers use it both before requests and before
     * applying replies.
     */
    private void requireCurrent() throws IOException {
        if (closed.get() || !RelayBindings.current(server, context, epoch) || !endpointsReady()) {
            throw new IOException("Obsolete relay epoch or unavailable hosting endpoints");
        }
    }

    /**
     * Ready only while the server is published on game's port and the voice endpoint registered
     * for the context session is this exact service object; that test uses ==, so an equal but
     * distinct address counts as not ready.
     */
    private boolean endpointsReady() {
        return service != null && server.isPublished() && server.getPort() == game.getPort()
                && HostedVoiceEndpoints.get(context.session()) == service;
    }

    public JoinCode code() {
        return code;
    }

    /**
     * Stricter than requireCurrent(): also needs activate() to have finished and the control
     * connection to be open.
     */
    public boolean available() {
        return activated && !closed.get() && !control.isClosed() && endpointsReady()
                && RelayBindings.current(server, context, epoch);
    }

    /**
     * Synchronized so only one regeneration runs at a time. The reply's code is parsed and checked
     * with requireCurrent(), then stored in code and confirmed on the server thread through
     * publishCode(); the new code is returned.
     */
    public synchronized JoinCode regenerate() throws IOException, InterruptedException {
        requireCurrent();
        if (regeneration == null) {
            regeneration = UUID.randomUUID();
        }
        try {
            return control.requestAndApply(regeneration, RelayMessages.REGENERATE,
                    RelayMessages.CODE, body -> HostingProtocol.session(body, epoch.remoteSession()),
                    response -> {
                        DataInputStream body = response.input();
                        JoinCode next = JoinCode.parse(HostingProtocol.text(body, JoinCode.LENGTH));
                        HostingProtocol.end(body);
                        requireCurrent();
                        code = next;
                        regeneration = null;
                        publishCode();
                        return next;
                    });
        } catch (RelayRejectedException rejected) {
            // A rejection clears the id so the next call starts a fresh request; other failures
            // propagate with the id kept.
            regeneration = null;
            throw rejected;
        }
    }

    /**
     * Merges concurrent lock changes: each call records its wish, only the caller that wins
     * updatingLock sends, and it loops until no wish is pending. For example, while A sends true,
     * B asks for false; B's compareAndSet fails and B returns, then A releases the lock, sees
     * false pending, takes the lock again and sends false.
     */
    public void accepting(boolean accepting) throws IOException, InterruptedException {
        requireCurrent();
        desiredAccepting.set(accepting);
        while (desiredAccepting.get() != null && updatingLock.compareAndSet(false, true)) {
            try {
                Boolean desired = desiredAccepting.getAndSet(null);
                // Null when another caller took the value after this loop's test and released the
                // lock before this caller's compareAndSet.
                if (desired == null) {
                    continue;
                }
                control.requestAndApply(UUID.randomUUID(), RelayMessages.LOCK,
                        RelayMessages.LOCKED, body -> {
                            HostingProtocol.session(body, epoch.remoteSession());
                            body.writeBoolean(desired);
                        }, response -> {
                            DataInputStream body = response.input();
                            // The relay must echo the requested state.
                            if (body.readBoolean() != desired) {
                                throw new IOException("Relay lock state mismatch");
                            }
                            HostingProtocol.end(body);
                            requireCurrent();
                            publishCode();
                            return null;
                        });
            } finally {
                updatingLock.set(false);
            }
        }
    }

    /**
     * Takes code on the calling thread and confirms it through RelayBindings on the server thread,
     * but only if the agent is still available when that task runs.
     */
    private void publishCode() {
        JoinCode confirmed = code;
        server.execute(() -> {
            if (available()) {
                RelayBindings.confirmCode(server, context, epoch, confirmed);
            }
        });
    }

    /**
     * Reports a peer's stage as its ordinal; a send failure closes the whole agent, and a CLOSED
     * stage also removes and closes that peer's resources whether or not the send succeeded.
     */
    private void state(PeerId peer, PeerStage stage) {
        try {
            control.send(RelayMessages.PEER_STATE, body -> {
                HostingProtocol.session(body, epoch.remoteSession());
                HostingProtocol.uuid(body, peer.value());
                body.writeByte(stage.ordinal());
            });
        } catch (IOException failure) {
            close();
        }
        if (stage == PeerStage.CLOSED) {
            Resources owned = peers.remove(peer);
            if (owned != null) {
                owned.close();
            }
        }
    }

    /**
     * Handles one relay open event on a worker thread. The peer is reserved in peers before any
     * connection, so duplicates and a full table are rejected early. The backend game socket, peer
     * binding, voice endpoint and relay data socket are then set up in that order. Any failure
     * closes whatever was set up so far.
     */
    private void open(RelayFrame event) {
        Resources owned = new Resources();
        PeerId peer = null;
        if (!available()) {
            owned.close();
            return;
        }
        try {
            DataInputStream body = event.input();
            if (!HostingProtocol.session(body).equals(epoch.remoteSession())) {
                throw new IOException("Relay generation mismatch");
            }
            peer = new PeerId(HostingProtocol.uuid(body));
            SecretToken ticket = new SecretToken(HostingProtocol.text(body, 43));
            VoiceGrant grant = VoiceGrant.read(body);
            HostingProtocol.end(body);
            if (!grant.session().equals(epoch.remoteSession()) || !grant.peer().equals(peer)
                    || closed.get() || peers.size() >= 16 || peers.putIfAbsent(peer, owned) != null) {
                throw new IOException("Host peer capacity reached");
            }
            PeerId boundPeer = peer;
            owned.backend = owned.resources.own(new Socket());
            // 10 second connect timeout; the binding below is keyed by this socket's local
            // address.
            owned.backend.connect(game, 10_000);
            owned.binding = owned.resources.own(PeerBindingRegistry.register(server,
                    owned.backend.getLocalSocketAddress(), epoch, peer,
                    stage -> state(boundPeer, stage)));
            owned.voice = owned.resources.own(new PeerVoiceEndpoint(grant, relayVoice, service));
            owned.data = TcpClient.connect(config.relayHost(), config.relayDataPort(), config.relayTls(),
                    owned.resources);
            // Attaches the data socket on the relay with the ticket from the open event, tagged as
            // a host game attach; the relay must answer STREAM_READY with an empty body.
            HostingProtocol.writeFrame(owned.data.getOutputStream(), RelayMessages.ATTACH,
                    HostingProtocol.encode(tcp -> {
                        tcp.writeByte(TicketPurpose.HOST_GAME_ATTACH.ordinal());
                        HostingProtocol.text(tcp, ticket.wireValue(), 43);
                    }));
            RelayFrame ready = HostingProtocol.readFrame(owned.data.getInputStream());
            if (ready.kind() != RelayMessages.STREAM_READY) {
                throw new IOException("Relay data pairing failed");
            }
            HostingProtocol.end(ready.input());
            // Rechecked after the blocking connects: the agent may have closed, a CLOSED stage may
            // have ended this peer, or the server may now host another context.
            if (!available() || owned.ended.get() || HostedServerContexts.get(server) != context) {
                throw new IOException("Obsolete host attachment");
            }
            // When the pipe ends it reports CLOSED, which removes and closes this peer.
            owned.pipe = owned.resources.own(new SocketPipe(owned.backend, owned.data,
                    () -> state(boundPeer, PeerStage.CLOSED), deadlines, workers,
                    HostingTelemetry.metrics(HostingTelemetry.Component.HOST_PIPE)));
            owned.pipe.start();
        } catch (Exception failure) {
            owned.close();
            // Once the peer id has been read, the relay is told the peer is CLOSED, even if the
            // failure came before it was registered, unless the id belongs to another live peer.
            if (peer != null && peers.getOrDefault(peer, owned) == owned) {
                peers.remove(peer, owned);
                state(peer, PeerStage.CLOSED);
            }
        }
    }

    /**
     * Runs once. It marks the agent inactive, revokes relay bindings on the server thread and
     * closes the reservation, whose stop handler calls back here and returns at the compareAndSet.
     * Then it closes every peer and interrupts the executor threads.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        activated = false;
        server.execute(() -> RelayBindings.revoke(server, context, epoch));
        if (reservation != null) {
            reservation.close();
        }
        peers.values().forEach(Resources::close);
        peers.clear();
        deadlines.shutdownNow();
        workers.shutdownNow();
    }
}
