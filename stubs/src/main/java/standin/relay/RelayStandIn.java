// Stand-in for the Veiled relay service (outside server): TCP control, TCP data and UDP voice on 127.0.0.1, speaking the hosting protocol of 004_hosting.
package standin.relay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.IOWriter;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.admission.PeerStage;
import net.dornerex.veiled.hosting.protocol.admission.TicketPurpose;
import net.dornerex.veiled.hosting.protocol.relay.RelayControlProtocol;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;
import net.dornerex.veiled.hosting.protocol.session.HostedSessionId;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.PeerId;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.protocol.voice.VoiceCipher;
import net.dornerex.veiled.hosting.protocol.voice.VoiceGrant;

/**
 * One process holds the rooms. A host's control link owns its room: RESERVE creates it (not yet
 * listed), CREATE lists it under its join code, LOCK sets whether it admits, and closing the link
 * drops the room with its peers. A JOIN hands the guest a ticket and voice grant and pushes
 * OPEN_HOST with the host's own ticket and grant; the data port splices the two tickets' sockets,
 * and the voice port forwards between the two associations of the peer.
 * <p>
 * Each control link keeps a ledger of settled operations for its current epoch: a resend of the
 * same operation gets the recorded reply, a different request under a used operation id gets
 * operation_reused, a wrong epoch stale_ledger_epoch, and a full ledger refresh_required until
 * REFRESH_CONTROL opens the next epoch.
 */
public final class RelayStandIn implements AutoCloseable {
    private static final String PROTOCOL = "veiled-relay-v4";
    private static final int LEDGER_LIMIT = 256, MAX_PEERS = 16;
    private static final long LEASE_MILLIS = 120_000, REGENERATE_MILLIS = 5_000, PAIR_MILLIS = 30_000;

    private final ServerSocket control, data;
    private final DatagramSocket voice;
    private final ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("relay-standin-timers").factory());
    private final SecureRandom random = new SecureRandom();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    /** Rooms, codes and tickets are guarded by this. */
    private final Map<String, Room> codes = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<UUID, Voice> voices = new ConcurrentHashMap<>();

    private record Ticket(Peer peer, TicketPurpose purpose) {}

    private record Settled(int operation, byte[] body, long epoch, RelayControlProtocol.Response reply) {}

    private static final class Rejection extends Exception {
        final String code;
        final long retryAfterMillis;

        Rejection(String code, long retryAfterMillis) {
            super(code, null, false, false);
            this.code = code;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    private static final class Room {
        final Link host;
        final SessionKey session;
        final Compatibility compatibility;
        final String hostName;
        String mapName, archiveSha256, code;
        long mapRevision = -1, regeneratedAt = Long.MIN_VALUE;
        boolean listed, accepting;
        final Map<PeerId, Peer> peers = new HashMap<>();

        Room(Link host, SessionKey session, Compatibility compatibility, String hostName, String mapName, String sha) {
            this.host = host;
            this.session = session;
            this.compatibility = compatibility;
            this.hostName = hostName;
            this.mapName = mapName;
            this.archiveSha256 = sha;
        }
    }

    private static final class Peer {
        final Room room;
        final PeerId id;
        final List<String> tickets = new ArrayList<>();
        final List<UUID> associations = new ArrayList<>();
        Socket hostData, guestData;

        Peer(Room room, PeerId id) {
            this.room = room;
            this.id = id;
        }
    }

    /** One voice association: the relay's cipher for it, its partner and the client address. */
    private static final class Voice {
        final VoiceCipher cipher;
        final UUID partner;
        volatile byte[] challenge;
        volatile SocketAddress pending, address;

        Voice(VoiceGrant grant, UUID partner) {
            this.cipher = new VoiceCipher(grant, true);
            this.partner = partner;
        }
    }

    public RelayStandIn(int controlPort, int dataPort, int voicePort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        control = new ServerSocket(controlPort, 50, loopback);
        data = new ServerSocket(dataPort, 50, loopback);
        voice = new DatagramSocket(new InetSocketAddress(loopback, voicePort));
        threads.execute(() -> accept(control, this::controlLink));
        threads.execute(() -> accept(data, this::dataLink));
        threads.execute(this::voiceLoop);
        // The clients drop a control link that stays silent for 30 s.
        timers.scheduleAtFixedRate(() -> links.forEach(link -> link.send(RelayMessages.HEARTBEAT, out -> { })),
                10, 10, TimeUnit.SECONDS);
    }

    public int controlPort() { return control.getLocalPort(); }
    public int dataPort() { return data.getLocalPort(); }
    public int voicePort() { return voice.getLocalPort(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RelayStandIn <controlPort> [dataPort] [voicePort]   (defaults: control+1, control+2)");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        var relay = new RelayStandIn(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1,
                args.length > 2 ? Integer.parseInt(args[2]) : port + 2);
        System.out.println("relay stand-in on 127.0.0.1: relayControlPort=" + relay.controlPort()
                + " relayDataPort=" + relay.dataPort() + " relayVoicePort=" + relay.voicePort());
        Thread.currentThread().join();
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private void accept(ServerSocket server, Handler handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                threads.execute(() -> {
                    try {
                        handler.handle(socket);
                    } catch (Exception failure) {
                        close(socket);
                    }
                });
            } catch (IOException closed) {
                return;
            }
        }
    }

    // ---- control --------------------------------------------------------------------------

    private final class Link {
        final Socket socket;
        int role = -1;
        long epoch;
        final Map<UUID, Settled> ledger = new LinkedHashMap<>();
        Room room;

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int kind, IOWriter body) {
            try {
                HostingProtocol.writeFrame(socket.getOutputStream(), kind, HostingProtocol.encode(body));
            } catch (IOException failure) {
                close(socket);
            }
        }

        synchronized void send(RelayFrame frame) {
            send(frame.kind(), out -> out.write(frame.body()));
        }
    }

    private void controlLink(Socket socket) throws Exception {
        var link = new Link(socket);
        links.add(link);
        try {
            socket.setSoTimeout(30_000);
            while (true) {
                RelayFrame frame = HostingProtocol.readFrame(socket.getInputStream());
                DataInputStream in = frame.input();
                switch (frame.kind()) {
                    case RelayMessages.HEARTBEAT -> HostingProtocol.end(in);
                    case RelayMessages.HOST, RelayMessages.GUEST -> {
                        if (link.role != -1 || !PROTOCOL.equals(HostingProtocol.text(in, 128))) {
                            throw new IOException("Unexpected hello");
                        }
                        HostingProtocol.end(in);
                        link.role = frame.kind();
                    }
                    case RelayMessages.PEER_STATE -> peerState(link, in);
                    case RelayMessages.CONTROL_REQUEST -> link.send(RelayControlProtocol.encodeResponse(
                            respond(link, RelayControlProtocol.decodeRequest(frame))));
                    default -> throw new IOException("Unexpected control frame " + frame.kind());
                }
            }
        } finally {
            links.remove(link);
            close(socket);
            synchronized (this) {
                if (link.room != null) dropRoom(link.room);
            }
        }
    }

    private RelayControlProtocol.Response respond(Link link, RelayControlProtocol.Request request) throws IOException {
        int operation = request.operation();
        byte[] body = request.body();
        try {
            if (operation == RelayMessages.LOOKUP) return reply(request, execute(link, operation, body));
            Settled prior = link.ledger.get(request.operationId());
            if (prior != null) {
                if (prior.operation() != operation || prior.epoch() != request.ledgerEpoch()
                        || !Arrays.equals(prior.body(), body)) throw new Rejection("operation_reused", 0);
                return prior.reply().forRequest(request);
            }
            if (request.ledgerEpoch() != link.epoch) throw new Rejection("stale_ledger_epoch", 0);
            RelayControlProtocol.Response response;
            if (operation == RelayMessages.REFRESH_CONTROL) {
                HostingProtocol.end(new DataInputStream(new ByteArrayInputStream(body)));
                if (link.epoch == Long.MAX_VALUE) throw new Rejection("ledger_epoch_exhausted", 0);
                long next = ++link.epoch;
                link.ledger.clear();
                response = reply(request, HostingProtocol.encode(out -> out.writeLong(next)));
            } else {
                if (link.ledger.size() >= LEDGER_LIMIT) throw new Rejection("refresh_required", 0);
                try {
                    response = reply(request, execute(link, operation, body));
                } catch (Rejection outcome) {
                    response = rejection(request, outcome);
                }
            }
            link.ledger.put(request.operationId(), new Settled(operation, body, request.ledgerEpoch(), response));
            return response;
        } catch (Rejection rejected) {
            return rejection(request, rejected);
        }
    }

    private static RelayControlProtocol.Response reply(RelayControlProtocol.Request request, byte[] body) {
        return new RelayControlProtocol.Response(request.requestId(), request.operationId(), request.operation(),
                RelayControlProtocol.responseKind(request.operation()), request.ledgerEpoch(), body, null, 0L);
    }

    private static RelayControlProtocol.Response rejection(RelayControlProtocol.Request request, Rejection rejected) {
        return new RelayControlProtocol.Response(request.requestId(), request.operationId(), request.operation(),
                RelayMessages.REJECT, request.ledgerEpoch(), new byte[0], rejected.code, rejected.retryAfterMillis);
    }

    /** Runs one operation; malformed bodies throw IOException and end the link. */
    private byte[] execute(Link link, int operation, byte[] body) throws IOException, Rejection {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        boolean host = operation != RelayMessages.LOOKUP && operation != RelayMessages.JOIN;
        if (link.role != (host ? RelayMessages.HOST : RelayMessages.GUEST)) throw new Rejection("unavailable", 0);
        if (operation == RelayMessages.RESERVE) {
            Compatibility compatibility = HostingProtocol.compatibility(in);
            String name = HostingProtocol.text(in, 128), map = HostingProtocol.text(in, 128);
            String sha = hash(HostingProtocol.text(in, 64));
            HostingProtocol.end(in);
            synchronized (this) {
                if (link.room != null) throw new Rejection("unavailable", 0);
                Room room = new Room(link, new SessionKey(new HostedSessionId(UUID.randomUUID()), 1L),
                        compatibility, name, map, sha);
                room.code = freshCode(room);
                link.room = room;
                System.out.println("relay: reserved room " + room.code + " for " + name);
                return HostingProtocol.encode(out -> {
                    HostingProtocol.session(out, room.session);
                    HostingProtocol.text(out, room.code, 4);
                });
            }
        }
        if (operation == RelayMessages.LOOKUP) {
            String code = HostingProtocol.text(in, 4);
            HostingProtocol.end(in);
            synchronized (this) {
                Room room = codes.get(code);
                if (room == null || !room.listed) return HostingProtocol.encode(out -> out.writeBoolean(false));
                return HostingProtocol.encode(out -> {
                    out.writeBoolean(true);
                    HostingProtocol.session(out, room.session);
                    HostingProtocol.text(out, room.hostName, 128);
                    HostingProtocol.text(out, room.mapName, 128);
                    HostingProtocol.compatibility(out, room.compatibility);
                    HostingProtocol.text(out, room.archiveSha256, 64);
                    out.writeBoolean(room.accepting);
                    out.writeLong(System.currentTimeMillis() + LEASE_MILLIS);
                });
            }
        }
        if (operation == RelayMessages.JOIN) return join(in);
        SessionKey session = HostingProtocol.session(in);
        synchronized (this) {
            Room room = link.room;
            if (room == null || !room.session.equals(session)) throw new Rejection("unavailable", 0);
            switch (operation) {
                case RelayMessages.LOCK -> {
                    boolean accepting = in.readBoolean();
                    HostingProtocol.end(in);
                    room.accepting = accepting;
                    return HostingProtocol.encode(out -> out.writeBoolean(accepting));
                }
                case RelayMessages.UPDATE_ROOM_MAP -> {
                    long revision = in.readLong();
                    String map = HostingProtocol.text(in, 128), sha = hash(HostingProtocol.text(in, 64));
                    HostingProtocol.end(in);
                    // Revisions only move forward; an older one is answered with the current.
                    if (revision > room.mapRevision) {
                        room.mapRevision = revision;
                        room.mapName = map;
                        room.archiveSha256 = sha;
                    }
                    long current = room.mapRevision;
                    return HostingProtocol.encode(out -> out.writeLong(current));
                }
                case RelayMessages.CREATE -> {
                    HostingProtocol.end(in);
                    room.listed = true;
                    System.out.println("relay: room " + room.code + " listed");
                    return HostingProtocol.encode(out -> {
                        HostingProtocol.session(out, room.session);
                        HostingProtocol.text(out, room.code, 4);
                    });
                }
                case RelayMessages.REGENERATE -> {
                    HostingProtocol.end(in);
                    long now = System.nanoTime(), wait = room.regeneratedAt == Long.MIN_VALUE ? 0
                            : TimeUnit.NANOSECONDS.toMillis(room.regeneratedAt + TimeUnit.MILLISECONDS.toNanos(REGENERATE_MILLIS) - now);
                    if (wait > 0) throw new Rejection("rate_limited", wait);
                    room.regeneratedAt = now;
                    codes.remove(room.code);
                    room.code = freshCode(room);
                    return HostingProtocol.encode(out -> HostingProtocol.text(out, room.code, 4));
                }
                default -> throw new IOException("Unknown control operation");
            }
        }
    }

    private byte[] join(DataInputStream in) throws IOException, Rejection {
        String code = HostingProtocol.text(in, 4);
        SessionKey session = HostingProtocol.session(in);
        HostingProtocol.uuid(in);
        Compatibility offered = HostingProtocol.compatibility(in);
        HostingProtocol.end(in);
        Room room;
        Peer peer;
        String guestTicket, hostTicket;
        VoiceGrant guestGrant, hostGrant;
        synchronized (this) {
            room = codes.get(code);
            if (room == null || !room.listed || !room.accepting || !room.session.equals(session)
                    || !room.compatibility.accepts(offered, JoinRoute.RELAY) || room.peers.size() >= MAX_PEERS) {
                throw new Rejection("unavailable", 0);
            }
            peer = new Peer(room, new PeerId(UUID.randomUUID()));
            room.peers.put(peer.id, peer);
            guestTicket = ticket(peer, TicketPurpose.GUEST_GAME_ATTACH);
            hostTicket = ticket(peer, TicketPurpose.HOST_GAME_ATTACH);
            guestGrant = VoiceGrant.generate(session, peer.id, random);
            hostGrant = VoiceGrant.generate(session, peer.id, random);
            voices.put(guestGrant.association(), new Voice(guestGrant, hostGrant.association()));
            voices.put(hostGrant.association(), new Voice(hostGrant, guestGrant.association()));
            peer.associations.addAll(List.of(guestGrant.association(), hostGrant.association()));
        }
        System.out.println("relay: peer " + peer.id.value() + " joins room " + code);
        room.host.send(RelayMessages.OPEN_HOST, out -> {
            HostingProtocol.session(out, session);
            HostingProtocol.uuid(out, peer.id.value());
            HostingProtocol.text(out, hostTicket, 43);
            hostGrant.write(out);
        });
        return HostingProtocol.encode(out -> {
            HostingProtocol.session(out, session);
            HostingProtocol.uuid(out, peer.id.value());
            HostingProtocol.text(out, guestTicket, 43);
            guestGrant.write(out);
        });
    }

    private void peerState(Link link, DataInputStream in) throws IOException {
        SessionKey session = HostingProtocol.session(in);
        PeerId id = new PeerId(HostingProtocol.uuid(in));
        int stage = in.readUnsignedByte();
        HostingProtocol.end(in);
        if (link.role != RelayMessages.HOST || stage >= PeerStage.values().length) throw new IOException("Invalid peer state");
        synchronized (this) {
            Room room = link.room;
            Peer peer = room == null || !room.session.equals(session) ? null : room.peers.get(id);
            // Only CLOSED changes anything here: the peer, its tickets and voice go. Its stream ends when the host closes
            // its end, after the bytes the host sent before have passed.
            if (peer != null && PeerStage.values()[stage] == PeerStage.CLOSED) dropPeer(peer, false);
        }
    }

    private String freshCode(Room room) {
        String code;
        do code = JoinCode.generate(random).value(); while (codes.containsKey(code));
        codes.put(code, room);
        return code;
    }

    private String ticket(Peer peer, TicketPurpose purpose) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tickets.put(value, new Ticket(peer, purpose));
        peer.tickets.add(value);
        return value;
    }

    private static String hash(String value) throws IOException {
        try {
            return PackagePaths.requireHash(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid archive digest", invalid);
        }
    }

    private void dropRoom(Room room) {
        codes.remove(room.code, room);
        List.copyOf(room.peers.values()).forEach(peer -> dropPeer(peer, true));
        System.out.println("relay: room " + room.code + " closed");
    }

    private void dropPeer(Peer peer, boolean closeStreams) {
        peer.room.peers.remove(peer.id);
        peer.tickets.forEach(tickets::remove);
        peer.associations.forEach(voices::remove);
        if (!closeStreams) return;
        close(peer.hostData);
        close(peer.guestData);
    }

    // ---- data -----------------------------------------------------------------------------

    private void dataLink(Socket socket) throws Exception {
        socket.setSoTimeout(10_000);
        RelayFrame frame = HostingProtocol.readFrame(socket.getInputStream());
        DataInputStream in = frame.input();
        int purpose = in.readUnsignedByte();
        String value = HostingProtocol.text(in, 43);
        HostingProtocol.end(in);
        Socket other;
        synchronized (this) {
            Ticket ticket = frame.kind() == RelayMessages.ATTACH ? tickets.remove(value) : null;
            if (ticket == null || ticket.purpose().ordinal() != purpose || !ticket.peer().room.peers.containsKey(ticket.peer().id)) {
                throw new IOException("Unknown ticket");
            }
            Peer peer = ticket.peer();
            if (ticket.purpose() == TicketPurpose.HOST_GAME_ATTACH) peer.hostData = socket;
            else peer.guestData = socket;
            other = ticket.purpose() == TicketPurpose.HOST_GAME_ATTACH ? peer.guestData : peer.hostData;
            if (other == null) {
                // The first side waits for its partner; an unpaired socket is closed after 30 s.
                timers.schedule(() -> {
                    synchronized (this) {
                        if ((peer.hostData == null) != (peer.guestData == null)) close(socket);
                    }
                }, PAIR_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
        }
        for (Socket side : List.of(socket, other)) {
            side.setSoTimeout(0);
            HostingProtocol.writeFrame(side.getOutputStream(), RelayMessages.STREAM_READY, new byte[0]);
        }
        threads.execute(() -> splice(socket, other));
        splice(other, socket);
    }

    private static void splice(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    // ---- voice ----------------------------------------------------------------------------

    private void voiceLoop() {
        byte[] buffer = new byte[VoiceCipher.MAX_DATAGRAM + 1];
        while (!voice.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                voice.receive(packet);
                byte[] datagram = Arrays.copyOf(packet.getData(), packet.getLength());
                SocketAddress from = packet.getSocketAddress();
                Voice association = voices.get(VoiceCipher.association(datagram));
                if (association == null) continue;
                byte[] payload = association.cipher.open(datagram);
                if (payload.length == 33 && payload[0] == 0) {
                    // Challenge: the registration's bytes 1 to 16 back, then 16 fresh bytes.
                    byte[] challenge = new byte[33];
                    challenge[0] = 1;
                    System.arraycopy(payload, 1, challenge, 1, 16);
                    byte[] fresh = new byte[16];
                    random.nextBytes(fresh);
                    System.arraycopy(fresh, 0, challenge, 17, 16);
                    association.challenge = challenge;
                    association.pending = from;
                    seal(association, from, challenge);
                } else if (payload.length == 33 && payload[0] == 2 && association.challenge != null
                        && from.equals(association.pending)
                        && Arrays.equals(payload, 1, 33, association.challenge, 1, 33)) {
                    association.challenge = null;
                    association.address = from;
                    seal(association, from, new byte[] {3});
                } else if (payload.length > 1 && payload[0] == 4 && from.equals(association.address)) {
                    Voice partner = voices.get(association.partner);
                    if (partner != null && partner.address != null) seal(partner, partner.address, payload);
                }
            } catch (IOException dropped) {
                // Unknown, forged, replayed or oversized datagrams are dropped one by one.
            }
        }
    }

    private void seal(Voice association, SocketAddress to, byte[] payload) throws IOException {
        byte[] sealed = association.cipher.seal(payload);
        voice.send(new DatagramPacket(sealed, sealed.length, to));
    }

    private static void close(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        try {
            control.close();
            data.close();
        } catch (IOException ignored) {
        }
        voice.close();
        links.forEach(link -> close(link.socket));
        timers.shutdownNow();
        threads.shutdownNow();
    }
}
