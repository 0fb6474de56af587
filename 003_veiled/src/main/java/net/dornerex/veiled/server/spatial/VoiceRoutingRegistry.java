/*
 * Keeps per-server voice state on the server thread: an endpoint per connection, one contribution
 * lease per spatial context, the mute set and the room routing. Each endpoint change takes the
 * next value of a shared epoch counter, and mutators then call publish. publish builds a snapshot
 * and hands it to VeiledVoiceRouting under this registry's random server id, but only when it
 * differs from the last one. Closing a lease, or leaving a player out of synchronize, marks that
 * context's endpoints as transitioning. Closing the registry clears its state and withdraws its
 * publication.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceSnapshot;
import net.dornerex.veiled.infrastructure.voice.RoomVoiceRoutingSnapshot;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.infrastructure.voice.VeiledVoiceRouting;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Per-server owner of separate voice membership and immutable routing snapshots. */
public final class VoiceRoutingRegistry implements AutoCloseable {
    /**
     * Registries are keyed by server identity. forServer creates one lazily on the server thread,
     * and closeServer removes it and closes it.
     */
    private static final Map<MinecraftServer, VoiceRoutingRegistry> servers = new IdentityHashMap<>();

    public static VoiceRoutingRegistry forServer(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Voice registry requires the server thread");
        // The new registry's thread check is bound to that server's own isSameThread.
        return servers.computeIfAbsent(server, value -> new VoiceRoutingRegistry(value::isSameThread));
    }
    public static void closeServer(MinecraftServer server) {
        VoiceRoutingRegistry registry = servers.remove(server);
        if (registry != null) registry.close();
    }

    /**
     * Random for each registry, so publications from two registries never share a key.
     */
    private final UUID serverId = UUID.randomUUID();
    private final BooleanSupplier owningThread;
    /**
     * Keyed by the identity of the connection object. The player helpers below use the
     * ServerPlayer itself as the connection.
     */
    private final Map<Object, SpatialVoiceSnapshot.Endpoint> connections = new IdentityHashMap<>();
    private final Map<SpatialContextId, Lease> owners = new HashMap<>();
    private final Map<SpatialContextId, SpatialVoiceSnapshot.Contribution> contributions = new HashMap<>();
    private Set<UUID> muted = Set.of();
    private RoomVoiceRoutingSnapshot room = RoomVoiceRoutingSnapshot.publicLobby();
    /**
     * Counter shared by all endpoints. Each new or changed endpoint takes the next value, so a
     * higher epoch marks a later change within this registry.
     */
    private long epoch;
    private boolean closed;
    /**
     * Last snapshot handed out. publish compares against it so that an identical snapshot is not
     * published again.
     */
    private SpatialVoiceSnapshot published;

    public VoiceRoutingRegistry(BooleanSupplier owningThread) {
        this.owningThread = owningThread;
    }

    private void requireThread() {
        if (!owningThread.getAsBoolean()) throw new IllegalStateException("Voice mutation outside server thread");
    }

    public VoiceContributionLease open(SpatialContextId id) {
        requireThread();
        // At most one lease owns a context at a time. A second open for the same id fails until
        // the first lease is closed.
        if (closed || owners.containsKey(id)) throw new IllegalStateException("Voice context already owned or server closed");
        Lease lease = new Lease(id);
        owners.put(id, lease);
        publish();
        return lease;
    }

    private final class Lease implements VoiceContributionLease, VoiceContributionSink {
        private final SpatialContextId id;
        private boolean retired;
        private Lease(SpatialContextId id) { this.id = Objects.requireNonNull(id); }
        @Override public VoiceContributionSink sink() { return this; }
        @Override public void replace(AcousticVoiceSnapshot snapshot, Map<UUID, Long> epochs) {
            requireThread();
            // Writes are silently dropped once the registry is closed, this lease is retired, or
            // another lease owns the id.
            if (closed || retired || owners.get(id) != this) return;
            contributions.put(id, new SpatialVoiceSnapshot.Contribution(snapshot, epochs));
            publish();
        }
        @Override public void close() {
            requireThread();
            // Idempotent. remove(id, this) only removes the mapping while this lease still owns
            // it, so a stale lease cannot clear another lease's contribution.
            if (retired) return;
            retired = true;
            if (!owners.remove(id, this)) return;
            contributions.remove(id);
            // Endpoints still bound to the context keep their context id and role, but become
            // TRANSITIONING with fresh epochs.
            connections.replaceAll((player, member) -> id.equals(member.contextId())
                ? new SpatialVoiceSnapshot.Endpoint(member.playerId(), member.connectionId(), id, ++epoch,
                    SpatialVoiceSnapshot.Status.TRANSITIONING, member.role()) : member);
            publish();
        }
    }

    public long attach(Object connection, UUID playerId, SpatialContextId context,
                       SpatialVoiceSnapshot.Status status, SpatialVoiceSnapshot.Role role) {
        long attached = attachWithoutPublication(connection, playerId, context, status, role);
        publish();
        return attached;
    }

    private long attachWithoutPublication(Object connection, UUID playerId, SpatialContextId context,
                                          SpatialVoiceSnapshot.Status status, SpatialVoiceSnapshot.Role role) {
        requireThread();
        Objects.requireNonNull(connection); Objects.requireNonNull(playerId); Objects.requireNonNull(status); Objects.requireNonNull(role);
        // UNMANAGED and TRANSITIONING endpoints may have a null context, but ACTIVE and PENDING
        // endpoints may not.
        if ((status == SpatialVoiceSnapshot.Status.ACTIVE || status == SpatialVoiceSnapshot.Status.PENDING) && context == null)
            throw new IllegalArgumentException("Active voice membership requires a context");
        if (closed) throw new IllegalStateException("Voice server is closed");
        SpatialVoiceSnapshot.Endpoint old = connections.get(connection);
        // Drop any other connection registered for the same player.
        connections.entrySet().removeIf(entry -> entry.getKey() != connection && entry.getValue().playerId().equals(playerId));
        // Reattaching the same connection keeps its connection id, while a new connection gets a
        // random one. Example: with epoch at 7, the endpoint gets epoch 8, and that value is
        // returned.
        SpatialVoiceSnapshot.Endpoint next = new SpatialVoiceSnapshot.Endpoint(
            playerId, old == null ? UUID.randomUUID() : old.connectionId(), context, ++epoch, status, role);
        connections.put(connection, next);
        return next.epoch();
    }

    public void unmanaged(ServerPlayer player) { attach(player, player.getUUID(), null, SpatialVoiceSnapshot.Status.UNMANAGED, SpatialVoiceSnapshot.Role.PARTICIPANT); }
    public void transitioning(ServerPlayer player) { attach(player, player.getUUID(), null, SpatialVoiceSnapshot.Status.TRANSITIONING, SpatialVoiceSnapshot.Role.PARTICIPANT); }
    /**
     * Publishes only when an endpoint was actually removed.
     */
    public void disconnect(ServerPlayer player) { requireThread(); if (connections.remove(player) != null) publish(); }

    /**
     * The whole muted set is replaced by a copy of values, not merged with the old set.
     */
    public void mute(Set<UUID> values) { requireThread(); muted = Set.copyOf(values); publish(); }
    public void room(RoomVoiceRoutingSnapshot value) { requireThread(); room = Objects.requireNonNull(value); publish(); }

    /** Synchronizes exact membership and returns a complete epoch map. */
    public VoiceAudience synchronize(SpatialContextId id, Collection<ServerPlayer> participants,
                                     Collection<ServerPlayer> observers, Collection<ServerPlayer> administrators) {
        requireThread();
        HashMap<UUID, Long> epochs = new HashMap<>();
        List<Collection<ServerPlayer>> groups = List.of(participants, observers, administrators);
        List<SpatialVoiceSnapshot.Role> roles = List.of(SpatialVoiceSnapshot.Role.PARTICIPANT, SpatialVoiceSnapshot.Role.OBSERVER, SpatialVoiceSnapshot.Role.ADMINISTRATOR);
        // Group index i selects the role, so a player's role depends on which collection holds
        // them.
        for (int i = 0; i < groups.size(); i++) for (ServerPlayer player : groups.get(i)) {
            // A player appearing in more than one group, or twice in one group, is rejected.
            if (epochs.containsKey(player.getUUID())) throw new IllegalArgumentException("Overlapping voice audience");
            SpatialVoiceSnapshot.Endpoint member = connections.get(player);
            SpatialVoiceSnapshot.Role role = roles.get(i);
            // Reattaches only when the endpoint is missing or differs in context, status or role,
            // so an unchanged ACTIVE member keeps its epoch. Example: an ACTIVE OBSERVER now
            // listed among participants gets a new epoch with role PARTICIPANT.
            if (member == null || !id.equals(member.contextId()) || member.status() != SpatialVoiceSnapshot.Status.ACTIVE || member.role() != role)
                attachWithoutPublication(player, player.getUUID(), id, SpatialVoiceSnapshot.Status.ACTIVE, role);
            epochs.put(player.getUUID(), connections.get(player).epoch());
        }
        // Members of this context missing from the audience become transitioning.
        connections.replaceAll((player, member) -> id.equals(member.contextId())
            && member.status() != SpatialVoiceSnapshot.Status.TRANSITIONING && !epochs.containsKey(member.playerId())
            ? new SpatialVoiceSnapshot.Endpoint(member.playerId(), member.connectionId(), id, ++epoch,
                SpatialVoiceSnapshot.Status.TRANSITIONING, member.role()) : member);
        // One publication covers every attach and transition made above.
        publish();
        // Built from copies of the inputs. The VoiceAudience constructor checks again that the
        // epoch map covers every player.
        return new VoiceAudience(List.copyOf(participants), List.copyOf(observers), List.copyOf(administrators), epochs);
    }

    public SpatialVoiceSnapshot snapshot() { return new SpatialVoiceSnapshot(serverId, connections, contributions, muted, room); }
    /**
     * After close nothing is published, and a snapshot equal to the last published one is not
     * handed out again.
     */
    private void publish() {
        if (closed) return;
        SpatialVoiceSnapshot next = snapshot();
        if (!next.equals(published)) {
            published = next;
            VeiledVoiceRouting.publish(serverId, next);
        }
    }
    @Override public void close() {
        requireThread();
        if (closed) return;
        // Clearing owners frees every context. Later calls on old leases do nothing, because
        // replace checks closed and close finds no owner entry to remove.
        closed = true; owners.clear(); contributions.clear(); connections.clear();
        VeiledVoiceRouting.remove(serverId);
    }
}
